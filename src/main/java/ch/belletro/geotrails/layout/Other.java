/*
 * Shows an HTML page in its own activity. onCreate sets a layout found by name, loads a fixed page
 * built from GeoTrails.USER and GeoTrails.LOCAL into the WebView through a WebClient given the
 * progress bar, and the close button finishes the activity.
 */
package ch.belletro.geotrails.layout;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.tools.WebClient;

/** Creates the Other class, 
 * a html page with other information
 * 
 *
 */
public class Other extends Activity {
	/**
	 * These static fields are set once, when the class is first loaded, so GeoTrails.ACTIVITY must
	 * already be set by then, and later changes to USER or LOCAL do not reach url.
	 */
	private static String url = "http://mobile.mapservice.example/" + GeoTrails.USER +"/" + GeoTrails.LOCAL + "/autre.html";
	
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(res.getIdentifier("other", "layout", pack));
        
        ProgressBar progress = (ProgressBar) findViewById(res.getIdentifier("OtherProgress", "id",pack));
        WebView web = (WebView) findViewById(res.getIdentifier("otherWeb", "id",pack));
        
        WebViewClient client = new WebClient(progress, false); 
        web.setWebViewClient(client);
        
        web.loadUrl(url);
        
        Button close = (Button) findViewById(res.getIdentifier("otherCloseButton", "id",pack));
        
        close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
