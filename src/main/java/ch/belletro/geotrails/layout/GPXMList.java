/*
 * Builds the point-of-interest list by appending, for each POI in order, a GPXMRow and then one
 * GPXMedia row per attached media to the gpxmList layout found in the activity. The constructor
 * must run before calculate, because it sets the static Layout that calculate appends to.
 */
package ch.belletro.geotrails.layout;

import android.content.res.Resources;
import android.widget.LinearLayout;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.gpxm.objects.Media;
import ch.belletro.gpxm.objects.POI;

import java.util.ArrayList;

public class GPXMList {
	
	private static LinearLayout	Layout;
	private static Resources	res = GeoTrails.ACTIVITY.getResources();
    private static String 		pack = GeoTrails.ACTIVITY.getPackageName();
	
	public GPXMList()
	{
		Layout = (LinearLayout) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("gpxmList", "id", pack));
	}
		
	public void calculate(ArrayList<POI> pois)
	{
		for(POI poi : pois) {
    		GPXMRow row = new GPXMRow(GeoTrails.ACTIVITY);
    		row.populate(poi);
    		Layout.addView(row);
    		// Rows of POIs that have media get a 10-pixel bottom margin; the cast works because
    		// GPXMRow gives itself LinearLayout params.
    		if(poi.medias != null && poi.medias.size() > 0) {
    			((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(0, 0, 0, 10);
    		}
    		for(Media media : poi.medias) {
    			GPXMedia rowmedia = new GPXMedia(GeoTrails.ACTIVITY);
    			rowmedia.populate(media);
        		Layout.addView(rowmedia);
    		}
    	}
	}
}
