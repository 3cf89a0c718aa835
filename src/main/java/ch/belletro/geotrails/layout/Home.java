/*
 * Holds the home screen: a WebView that loads a home page built from GeoTrails.USER and
 * GeoTrails.LOCAL, with a progress bar driven by WebClient. load starts the page, view returns the
 * inflated layout, and goBack navigates the WebView back. view and goBack both refresh the
 * back-button state through checkBackButton.
 */
package ch.belletro.geotrails.layout;

import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.tools.WebClient;

public class Home {
	
	private static String		url = "http://mobile.trails.example/" + GeoTrails.USER + "/" + GeoTrails.LOCAL + "/home.html";
	private static Resources	res = GeoTrails.ACTIVITY.getResources();
    private static String 		pack = GeoTrails.ACTIVITY.getPackageName();

	/**
	 * Field initializers run in declaration order, so Layout must be inflated before the views
	 * looked up in it, and HomeProgress must be found before Client uses it.
	 */
	private RelativeLayout		Layout = (RelativeLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("home", "layout", pack), null);
	private WebView				Web = (WebView) Layout.findViewById(res.getIdentifier("homeWeb", "id", pack));
	private ProgressBar			HomeProgress = (ProgressBar) Layout.findViewById(res.getIdentifier("homeProgress", "id", pack));	
	private WebClient			Client = new WebClient(HomeProgress, true);

	public Home() {
		Web.setWebViewClient(Client);		
	}
	
	public void load() {
		Web.loadUrl(url);
	}

	public View view() {
		checkBackButton();
		return Layout;
	}

	public void checkBackButton() {
		if(Client != null) {
			Client.canGoBack(Web);
		}
		
		
	}
	public void goBack() {
		Web.goBack();
		checkBackButton();
	}
}
