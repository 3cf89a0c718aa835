/*
 * Android activity that creates a GeoTrails instance in onCreate, gives it a database version,
 * splash and banner drawables, and calls Show before adding two project map layers, a tracer and
 * GPXm support. Later lifecycle callbacks act on that same Trails field: orientation changes are
 * forwarded, content changes dismiss its popup label, and destruction calls Stop.
 */
package ch.belletro.arlysere;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.PopupWindow;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.object.GIWgs;

public class Main extends Activity
{
	/**
	 * Assigned only in onCreate; the other callbacks use it without a null check, so they depend
	 * on onCreate having run first.
	 */
	private GeoTrails Trails;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        GIWgs arlysere = new GIWgs(6.390581, 45.671524);
        String[] languages = {"fr"};
        
        Trails = new GeoTrails(this, "arlysere", languages, arlysere, 11.0F);
        Trails.isDatabaseVersion("1.0.6");
        Trails.setSplash(R.drawable.splash);
        Trails.setBanner(R.drawable.navbar, R.drawable.navbar2, R.drawable.navbar, R.drawable.navbar2);
        // Show runs after the splash and banner setup and before the layers and tracer are added.
        Trails.Show();
        
        Trails.addProjectMapLayer("reseau", "Réseau de bus", "reseau");
        Trails.addProjectMapLayer("halte", "Arrêt de bus", "halte");
        Trails.addMapTracer("2", 3, "bus");
        Trails.enableGPXm(true);
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
        super.onConfigurationChanged(newConfig); 
        // Orientations other than landscape or portrait are not forwarded.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	Trails.setOrientationChanged(GeoTrails.LANDSCAPE);
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        	Trails.setOrientationChanged(GeoTrails.PORTRAIT);
    }    
    @Override
    public void onContentChanged() {
    	PopupWindow popuplabel = Trails.getPopupLabel();
    	// Dismissal is skipped when getPopupLabel returns null.
    	if(popuplabel != null)
    		popuplabel.dismiss();
    }
    @Override 
    public void onDestroy() {
    	super.onDestroy();
    	
    	Trails.Stop();
    }
}
