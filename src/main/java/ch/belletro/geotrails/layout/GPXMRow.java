/*
 * Shows one POI as a grey, full-width row. The constructors inflate the gpxmrow layout as the
 * row's only child, and populate then fills that child's title, coordinate and description views.
 * populate has to follow construction, since it finds those views inside the inflated layout.
 */
package ch.belletro.geotrails.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.gpxm.objects.POI;

public class GPXMRow extends LinearLayout {
	
	public Resources res = GeoTrails.ACTIVITY.getResources();
	public String pack = GeoTrails.ACTIVITY.getPackageName();
	
	public GPXMRow(Context context) {
		super(context);
		init();
	}

	public GPXMRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
	  	this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	// The layout is inflated without a parent, so it gets no layout params from its XML root;
    	// that is why they are set by hand just after.
    	LinearLayout layout = (LinearLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("gpxmrow", "layout", pack), null);	
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	layout.setBackgroundColor(Color.rgb(220, 220, 220));
    	this.addView(layout);
    	
	}
	
	public void populate(POI poi) {
        
        TextView Title = (TextView) findViewById(res.getIdentifier("gpxmTitle", "id", pack));		
		TextView Coord = (TextView) findViewById(res.getIdentifier("gpxmCoord", "id", pack));		
		TextView Description = (TextView) findViewById(res.getIdentifier("gpxmDesc", "id", pack));	
		
		// Three decimals in the default locale, so 46.52347 becomes "46.523"; longitude is shown
		// before latitude in the coordinate text.
		String lat = String.format("%.3f", poi.pt.lat);  
		String lng = String.format("%.3f", poi.pt.lng); 
		Title.setText(poi.name);	
		Coord.setText(res.getText(res.getIdentifier("coordinates", "string", pack)) + " : " + lng + " / " + lat);
    	Description.setText(poi.desc);

	}
}
