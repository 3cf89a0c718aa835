package ch.belletro.geotrails.layout;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.JsonTracer;
import ch.belletro.map.GIMap;
import ch.belletro.object.GILabel;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIWgs;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.rasterlayers.TMSMapLayer;

import java.io.File;
import java.util.ArrayList;

/** Creates the GPS Maps class
 * 
 *
 */
public class Map {
	//Api Url
	private static String URL_TRACER = "http://mobile.mapservice.example/tracker/index.php" +
			"?action=getLastPositions" +
			"&project_id=";

	private static enum LayerType {
		OPR, PROJECT
	}

	/**
	 * Static, so it is shared by all Map instances and replaced by each addDynamicPointTracer
	 * call.
	 */
	private static ArrayList<DynamicPointTracer> dynamicPointTracer;	//Array for dynamic point tracers

	/**
	 * Read when the class loads, so GeoTrails.ACTIVITY must already be set by then.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();

	private RelativeLayout Layout;	//The layout for the Maps
	private RelativeLayout Tools;	//The layout for the Maps tools "Tools"
	private GIMap geoMap;
	private GIWgs Center;
	/**
	 * Zero means no zoom has been saved; restore only applies values above zero.
	 */
	private float Zoom = 0;
	/**
	 * Kept so the map rebuilt in view() uses the last chosen layer.
	 */
	private int LAYER = GIMap.LAYER_OSM;
	
	private ImageView mapExpend, mapPosition, mapDirection, mapDetails; //Image button 
	private boolean isExpended = false, isPosition = false, isDirection= false;
	private Handler maphandler = new Handler();
	private Thread updater = new Thread();
	/**
	 * The map whose tracer markers dynamicPointTracer holds; a new map gets its own on the next
	 * fetch.
	 */
	private GIMap tracerMap;
	private DynamicMarker SelectedMarker;
	private LinearLayout mapDetailsLayout;

	private int tabLayers = 0;


	/** Creates the maps
	 * 
	 */
	public Map() {
		this.geoMap = new GIMap(GeoTrails.ACTIVITY);
		this.geoMap.setLayer(LAYER);
		// Inflated once and reattached to each new map layout in view().
		this.Tools = (RelativeLayout) GeoTrails.INFLATER.inflate(res.getIdentifier("map", "layout", pack),null);

		this.mapExpend = (ImageView) Tools.findViewById(res.getIdentifier("mapExpend", "id", pack));
		this.mapPosition = (ImageView) Tools.findViewById(res.getIdentifier("mapPosition", "id", pack));
		this.mapDirection = (ImageView) Tools.findViewById(res.getIdentifier("mapDirection", "id", pack));
		this.mapDetails = (ImageView) Tools.findViewById(res.getIdentifier("mapDetails", "id", pack));
		this.mapDetailsLayout = (LinearLayout) Tools.findViewById(res.getIdentifier("mapDetailsLayout", "id", pack));


		setupButtons();
	}

	/** Sets up the buttons for expanding the map, user position and compass
	 * 
	 */
	private void setupButtons(){
		this.mapExpend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isExpended){
					GeoTrails.Banner.view().setVisibility(View.VISIBLE);
					GeoTrails.Buttons.view().setVisibility(View.VISIBLE);
					mapExpend.setImageResource(res.getIdentifier("map_option_expend", "drawable", pack));
					isExpended = false;
					// Collapsing hands sizing back to GeoTrails; expanding makes the map fill its
					// parent.
					GeoTrails.setLayoutParams(Layout);
				}else{
					GeoTrails.Banner.view().setVisibility(View.GONE);
					GeoTrails.Buttons.view().setVisibility(View.GONE);
					mapExpend.setImageResource(res.getIdentifier("map_option_retract", "drawable", pack));
					isExpended = true;
					RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					Layout.setLayoutParams(lpm);
				}

			}
		});

		this.mapPosition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isPosition){
					mapPosition.setImageResource(res.getIdentifier("map_option_position", "drawable", pack));
					isPosition = false;
				}else{
					mapPosition.setImageResource(res.getIdentifier("map_option_position_on", "drawable", pack));
					isPosition = true;
				}
				setPosition(isPosition);
			}
		});

		this.mapDirection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isDirection){
					mapDirection.setImageResource(res.getIdentifier("map_option_direction", "drawable", pack));
					isDirection = false;
				} else{
					mapDirection.setImageResource(res.getIdentifier("map_option_direction_on", "drawable", pack));
					isDirection = true;
				}
				setDirection(isDirection);
			}
		});
	}

	/** Sets the GeoTrails.Buttons to origin
	 * 
	 */
	public void initButtons(){
		// Turns every toggle back to its initial off state and hides the trail details.
		if(isExpended){
			GeoTrails.Banner.view().setVisibility(View.VISIBLE);
			GeoTrails.Buttons.view().setVisibility(View.VISIBLE);
			mapExpend.setImageResource(res.getIdentifier("map_option_expend", "drawable", pack));
			isExpended = false;
		}
		if(isPosition){
			mapPosition.setImageResource(res.getIdentifier("map_option_position", "drawable", pack));
			isPosition = false;
			setPosition(isPosition);
		}
		if(isDirection){
			mapDirection.setImageResource(res.getIdentifier("map_option_direction", "drawable", pack));
			isDirection = false;
			setDirection(isDirection);
		}
		mapDetailsLayout.setVisibility(View.GONE);
	}

	/** Places the OPR Layers and all other Layer on the Map
	 * @return the map layout
	 */
	public View view(){
		if(geoMap!= null){
			// Each call builds a fresh GIMap, so the previous one and its tracer polling are stopped
			// first. Layer, center, zoom and the GPS and compass toggles are then reapplied from
			// LAYER and the saved state; the highlight marker is added again on the next selection.
			geoMap.disableCache();
			stopMapping();
		}
		geoMap = new GIMap(GeoTrails.ACTIVITY);
		geoMap.enableCache();
		geoMap.setLayer(LAYER);
		restore();
		setPosition(isPosition);
		setDirection(isDirection);
		SelectedMarker = null;

		if(Layout != null){
			// The old layout must drop Tools first. A View can have only one parent, and addView
			// below throws IllegalStateException if Tools is still attached.
			Layout.removeAllViews();
		}
		Layout = geoMap.view();

		Layout.addView(Tools);
		for (Trail t : GeoTrails.TRAILS) {
			// Trail ids must parse as integers, because the same id is compared with the marker id
			// in onLabelClicked. GIWgs takes longitude first.
			geoMap.addPoint(new GIMarker(
					Integer.parseInt(t.id), 
					t.title, 
					"", 
					new GIWgs(t.lng, t.lat), 
					"pingreen", 
					true));
		}

		this.geoMap.setOnGIMapListener(new GIMap.OnGIMapListener() {
			public void onMarkerClicked(ArrayList<GILabel> markers) {
			}
			public void onLabelClicked(GIMarker marker, GILabel label) {
				for (Trail t : GeoTrails.TRAILS) {
					if(marker.id == Integer.parseInt(t.id)){
						selectTrail(t);
					}
				}
				if(Downloads.inProgressKMZ){
					Toast.makeText(GeoTrails.ACTIVITY, res.getIdentifier("download_in_progress", "string", pack), Toast.LENGTH_LONG).show();
				}
			}
			public void onMapClicked(float lon, float lat) {
			}
		});
		
		for(GeoTrails.GIGeoTrailsLayer opr:GeoTrails.OPRLAYERS){
			addOPRLayer(opr);
		}
		for(GeoTrails.GIGeoTrailsLayer lay:GeoTrails.PROJECTLAYERS){
			addProjectLayer(lay);
		}

		maphandler = new Handler();
		// Handler() binds to the looper of the thread calling view(). The task reschedules itself
		// every 10000 ms (10 s), even when offline, until stopMapping removes it. The fetches run
		// on a new thread, so the looper does not wait for them: the first for this map adds the
		// tracers, the later ones move them. One fetch applies at a time.
		if(GeoTrails.isDynamicTracer){
			maphandler.post(new Runnable(){
				public void run(){
					if(Downloads.isOnline()){
						updater = new Thread(){
							public void run(){
								synchronized(Map.this){
									if(tracerMap != geoMap){
										addDynamicPointTracer(GeoTrails.PROJECT_ID, GeoTrails.LAST_POSITIONS);
									}else{
										updateTracer();
									}
								}
							}
						};
						updater.start();
					}
					maphandler.postDelayed(this, 10000);
				}
			});
		}
		return Layout;
	}

	/** Updates the tracer positions
	 * 
	 */
	private void updateTracer(){
		ArrayList<JsonTracer.Tracer> positions = getPositions();
		// Only tracers returned by the first fetch in addDynamicPointTracer are moved. Ids that
		// appear in later fetches match no entry and are ignored.
		for(DynamicPointTracer dpt:dynamicPointTracer){
			for(JsonTracer.Tracer t:positions){
				if(dpt.id == t.id){
					geoMap.updateDynamicPointTracer(dpt.markers, new GIWgs(t.lon, t.lat));
				}
			}
		}
	}

	/** Shows the selected trail on the map
	 * @param trail The trail selected
	 */
	public void selectTrail(final Trail trail){
		// Clearing the KML first keeps one trail drawn at a time. The file is read from the KMZ
		// directory as <id>.kmz, e.g. id "12" gives 12.kmz.
		geoMap.removeKML();
		geoMap.addKMZ(new File(Downloads.getKMZDir() + File.separator + trail.id + ".kmz"), Downloads.getKMZDir().getAbsolutePath());
		mapDetailsLayout.setVisibility(View.VISIBLE);
		// The listener is replaced on every selection, so Details opens for the most recently
		// selected trail.
		mapDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Details(trail);
				Banner.setBackButton(true);
			}
		});
		geoMap.setCenter(new GIWgs(trail.lng, trail.lat));
		geoMap.setZoom(14);
		// One highlight marker is created on the first selection and only moved afterwards.
		if(SelectedMarker == null){
			GIMarker m = new GIMarker(new GIWgs(trail.lng, trail.lat));
			SelectedMarker = geoMap.addDynamicPoint(m, true, "gps");
		}else{
			geoMap.updateDynamicPoint(SelectedMarker, new GIWgs(trail.lng, trail.lat));
		}
	}

	/** Turns the GPS position on or off
	 * @param isPosition
	 */
	private void setPosition(boolean isPosition) {
		geoMap.setGPSPosition(isPosition);
	}

	/** Turns the compass on or off
	 * @param isDirection
	 */
	private void setDirection(boolean isDirection) {
		geoMap.setCompass(isDirection);
	}

	/**Sets the center position 
	 * @param center
	 */
	public void setCenter(GIWgs center){
		geoMap.setCenter(center);
	}

	/** Changes zoom
	 * @param zoom
	 */
	public void setZoom(float zoom){
		geoMap.setZoom(zoom);
	}

	/** Changes the layer of the map
	 * @param layer
	 */
	public void setLayer(int layer){	
		LAYER = layer;
		geoMap.setLayer(layer);	
	}

	/** Saves the existing position and zoom
	 */
	public void save(){
		Center = geoMap.getCenter();
		Zoom = geoMap.getZoom();
	}
	
	/** Reloads the last saved position and zoom
	 */
	private void restore(){
		if(Center != null){
			geoMap.setCenter(Center);
		}
		if(Zoom > 0){
			geoMap.setZoom(Zoom);
		}
	}

	/** Gets the popupmenu for selectable label
	 * @return the popup window
	 */
	public PopupWindow getPopupLabel(){
		return geoMap.getPopupLabel();
	}

	/** Gets the position of the gps
	 * @return the GPS position
	 */
	public GIWgs getGPSPosition(){
		return geoMap.getGPSPosition();
	}

	/** Stops the GPS mapping
	 * 
	 */
	public void stopMapping(){
		// Also ends the tracer polling; view() starts it again.
		maphandler.removeCallbacksAndMessages(null);
		geoMap.stop();
	}

	
/* ------------------------------------------------------------------------------------------ */
/*                                         OPR Layer                                          */
/* ------------------------------------------------------------------------------------------ */
	
	/** Counts the named layers shown in the tab
	 * @param layer
	 */
	private void addTabLayer(GeoTrails.GIGeoTrailsLayer layer){
		// Only named layers get a toggle row, so unnamed ones are always shown. The count is only
		// tested for being above zero.
		if(layer.name != null)tabLayers++;
	}
	
	/** Draws the layer on the GeoTrails.TAB
	 * 
	 */
	private void drawTabLayers(){
		((LinearLayout) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("mapLayers", "id", pack))).removeAllViews();
		// The container is cleared above, so repeated calls do not duplicate rows.
		for(GeoTrails.GIGeoTrailsLayer layer:GeoTrails.OPRLAYERS){
			addTabEntry(layer, LayerType.OPR);
		}
		for(GeoTrails.GIGeoTrailsLayer layer:GeoTrails.PROJECTLAYERS){
			addTabEntry(layer, LayerType.PROJECT);
		}
	}

	/** Adds the layer to GeoTrails.TAB
	 * @param entry with the name of the layer
	 * @param type if ProjectLayer or OPR
	 */
	private void addTabEntry(final GeoTrails.GIGeoTrailsLayer entry, final LayerType type){
		if(entry.name == null)return;
		// Sizes are given in dp, scaled by density and truncated to pixels. For example, density
		// 1.5 gives a 30 px icon and 10 px margins.
		int imagesize = (int) (20 * GeoTrails.DENSITY);
		int margins = (int) (7 * GeoTrails.DENSITY);

		LinearLayout mapLayers = ((LinearLayout) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("mapLayers", "id", pack)));
		RelativeLayout layout = new RelativeLayout(GeoTrails.ACTIVITY);
		final TextView name = new TextView(GeoTrails.ACTIVITY);
		final ImageView icon = new ImageView(GeoTrails.ACTIVITY);
		final ImageView isEnable = new ImageView(GeoTrails.ACTIVITY);

		RelativeLayout.LayoutParams lplayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lplayout.setMargins(0, margins, margins, margins);
		RelativeLayout.LayoutParams lpicon = new RelativeLayout.LayoutParams(imagesize, imagesize);
		RelativeLayout.LayoutParams lptext = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lpenable = new RelativeLayout.LayoutParams(imagesize, imagesize);

		if(entry.icon != null){
			icon.setImageResource(GeoTrails.ACTIVITY.getResources().getIdentifier(entry.icon, "drawable", GeoTrails.ACTIVITY.getPackageName()));
		}
		isEnable.setImageResource(res.getIdentifier("check", "drawable", pack));
		lpenable.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		icon.setLayoutParams(lpicon);
		isEnable.setPadding(0, 0, margins, 0);
		isEnable.setLayoutParams(lpenable);
		layout.setLayoutParams(lplayout);

		name.setLayoutParams(lptext);

		// Left padding of icon width plus margin places the text beside the icon, which sits at
		// the parent's top left.
		name.setPadding(imagesize + margins, 0, margins, 0);
		name.setText(entry.name);
		name.setTextAppearance(GeoTrails.ACTIVITY,res.getIdentifier("MapLabels", "style", pack));

		layout.addView(icon);
		layout.addView(name);
		layout.addView(isEnable);
		mapLayers.addView(layout);

		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Hiding removes the instance kept in tmsmaplayer. Showing stores the newly added
				// layer there, so the next hide removes that same instance.
				if(entry.isShown){
					//hide layer
					isEnable.setVisibility(View.INVISIBLE);
					entry.isShown = false;
					removeLayer(entry.tmsmaplayer);
				}else{
					//show layer
					isEnable.setVisibility(View.VISIBLE);
					entry.isShown = true;
					switch (type){
					case OPR:
						entry.tmsmaplayer = addOPRLayer(entry.layer);
						break;
					case PROJECT:
						entry.tmsmaplayer =addProjectLayer(entry.layer);
						break;
					}
				}
			}
		});

		
		if(entry.isShown){
			isEnable.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the check mark's space.
			isEnable.setVisibility(View.INVISIBLE);
		}
	}

	/** Swiches between the different layers
	 * @return if TAB requiered
	 */
	public boolean isTabLayers(){
		boolean hasTabs = false;
		final ViewSwitcher swi = ((ViewSwitcher)  GeoTrails.ACTIVITY.findViewById(res.getIdentifier("swiTabLayer", "id", pack)));
		final ImageView close = ((ImageView) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("mapCloseTab", "id", pack)));
		final ImageView open  = ((ImageView) GeoTrails.ACTIVITY.findViewById(res.getIdentifier("mapOpenTab", "id", pack)));

		// The switcher is shown and wired only when at least one named layer was counted; the
		// return value says whether it was.
		if(tabLayers > 0){
			swi.setVisibility(View.VISIBLE);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					swi.showPrevious();
				}
			});
			open.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					swi.showNext();
				}
			});
			drawTabLayers();
			hasTabs = true;
		}else{
			swi.setVisibility(View.GONE);
		}
		return hasTabs;
	}

	/** Adds an OPR layer to the map
	 * @param oprNumber
	 * @return the added layer
	 */
	private TMSMapLayer addOPRLayer(String oprNumber){
		TMSMapLayer layer = geoMap.addOPRLayer(oprNumber);
		// Refreshes after every addition.
		geoMap.refresh();
		return layer;	
	}
	
	/** Adds a project layer to the map
	 * @param folder
	 * @return the added layer
	 */
	private TMSMapLayer addProjectLayer(String folder){
		// The path is base + USER + "/1.0.0/" + folder + "/", e.g. folder "roads" ends in
		// /1.0.0/roads/.
		final String path ="http://mc1.mapservice.example/wms-c/testgi/" + GeoTrails.USER + "/1.0.0/" + folder + "/";
		TMSMapLayer layer = geoMap.addLayer(path);
		geoMap.refresh();
		return layer;
	}

	/** Controls the OPR layer
	 * @param entry the layer holding the OPR layer number
	 */
	private void addOPRLayer(GeoTrails.GIGeoTrailsLayer entry){
		// Unnamed layers are always added; named ones only while isShown. Both pass through
		// addTabLayer, which counts only the named ones.
		if(entry.name == null){
			entry.tmsmaplayer = addOPRLayer(entry.layer);
		}else{
			if(entry.isShown)entry.tmsmaplayer = addOPRLayer(entry.layer);	
		}
		addTabLayer(entry);
	}

	/** Controls the project layer
	 * @param entry the layer holding the project folder
	 */
	private void addProjectLayer(GeoTrails.GIGeoTrailsLayer entry){
		if(entry.name == null){
			entry.tmsmaplayer = addProjectLayer(entry.layer);
		}else{
			if(entry.isShown)entry.tmsmaplayer = addProjectLayer(entry.layer);	
		}
		addTabLayer(entry);
	}
	
	/** Removes the layer from map
	 * @param tms, the Layer
	 */
	private void removeLayer(TMSMapLayer tms){
		geoMap.removeLayer(tms);
	}
	

/* ------------------------------------------------------------------------------------------ */
/*                             Dynamic Point Tracer on Maps                                   */
/* ------------------------------------------------------------------------------------------ */

	/** Adds the dynamic Point tracer to map
	 * @param projectID
	 * @param lastPositions
	 */
	public void addDynamicPointTracer(final String projectID, final int lastPositions){
		tracerMap = geoMap;
		final ArrayList<JsonTracer.Tracer> tracers = getPositions();
		// Replaces any earlier list, so tracers from a previous call are no longer updated.
		dynamicPointTracer = new ArrayList<DynamicPointTracer>();
		for(JsonTracer.Tracer t:tracers){
			GIMarker marker = new GIMarker(t.title,null, new GIWgs(t.lon,t.lat), GeoTrails.TRACER_ICON, false);
			// The marker array returned here is kept and passed back unchanged on every update.
			DynamicMarker[] dm = tracerMap.addDynamicPointTracer(marker, t.color, false, GeoTrails.LAST_POSITIONS);
			dynamicPointTracer.add(new DynamicPointTracer(t.id, dm));
		}
	}
	
	/**  Gets the position of the Dynamic Point Tracer from JSON Object
	 * @return Array with all last positions
	 */
	private ArrayList<JsonTracer.Tracer> getPositions(){
		// Runs on the calling thread, the updater thread when view() polls.
		String url = URL_TRACER + GeoTrails.PROJECT_ID;
		JsonTracer json = new JsonTracer(url);
		return json.getTracers();
	}
	
	/** Class for holding the Dynamic Point Tracer
	 *
	 */
	private class DynamicPointTracer{
		/**
		 * Matched against JsonTracer.Tracer.id in updateTracer.
		 */
		public int id;
		public DynamicMarker[] markers;

		public DynamicPointTracer(int id, DynamicMarker[] markers){
			this.id = id;
			this.markers = markers;
		}
	}
}
