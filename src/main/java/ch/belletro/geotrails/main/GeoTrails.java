package ch.belletro.geotrails.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import ch.belletro.geotrails.layout.Banner;
import ch.belletro.geotrails.layout.Buttons;
import ch.belletro.geotrails.layout.Details;
import ch.belletro.geotrails.layout.Find;
import ch.belletro.geotrails.layout.Home;
import ch.belletro.geotrails.layout.List;
import ch.belletro.geotrails.layout.List.Type;
import ch.belletro.geotrails.layout.Map;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Database;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.Misc;
import ch.belletro.object.GIWgs;

import com.renvinor.rasterlayers.TMSMapLayer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the library's whole state in static fields, so every instance shares one activity,
 * database, set of pages and layer lists, and a later constructor overwrites what an earlier one
 * set.
 */
public class GeoTrails {

	public static String USER, LOCAL, PROJECT_ID, TRACER_ICON;
	public static int LAST_POSITIONS;
	public static ArrayList<Trail> TRAILS;
	public static ArrayList<GIGeoTrailsLayer> OPRLAYERS = new ArrayList<GIGeoTrailsLayer>();
	public static ArrayList<GIGeoTrailsLayer> PROJECTLAYERS = new ArrayList<GIGeoTrailsLayer>();
	public static Activity ACTIVITY;
	public static RelativeLayout LAYOUT;
	public static LayoutInflater INFLATER;
	public static Database DATABASE;
	public static Home Home;
	public static List List, Bookmark, SearchList;
	public static Map Map;
	public static Buttons Buttons;
	public static Banner Banner;
	public static Find Find;

	private static View BANNER_PORTRAIT, BANNER_PORTRAIT_BACK, BANNER_LANDSCAPE, BANNER_LANDSCAPE_BACK;

	private static GIWgs MapCenter;
	private static float MapZoom = 0;
	private static boolean isViewShown = false;

	public static int PORTRAIT = 0, LANDSCAPE = 1;
	public static float DENSITY;

	public static boolean finishedLoad = false;

	public static String checkDatabaseVersion = "";
	public static String DEFAULT_LOCAL = "fr";
	private static String[] LANGUAGES;
	public static boolean isMediaSupport = false;

	public static boolean isDynamicTracer = false;
	public static TabMenu MENU;
	public static TabMenu LASTMENU;

	/**
	 * Construct the GeoTrails Library
	 * @param activity - Current activity using the library
	 * @param user - The user id to use for the trails
	 * @param languages - An String array with the supported languages: new String[]{"en", "fr", ...}. The local language will be used but if the local language is not supported the default language will be French.
	 */
	public GeoTrails(Activity activity, String user, String[] languages) {
		SetVar(activity, user, languages, null, 0, 0);
	}
	
	/**
	 * Construct the GeoTrails Library
	 * @param activity - Current activity using the library
	 * @param user - The user id to use for the trails
	 * @param languages - An String array with the supported languages: new String[]{"en", "fr", ...}. The local language will be used but if the local language is not supported the default language will be French.
	 * @param MapCenter - The default center of the GeoTrails Map
	 */
	public GeoTrails(Activity activity, String user, String[] languages, GIWgs MapCenter) {
		SetVar(activity, user, languages, MapCenter, 0, 0);
	}

	/**
	 * Construct the GeoTrails Library
	 * @param activity - Current activity using the library
	 * @param user - The user id to use for the trails
	 * @param languages - An String array with the supported languages: new String[]{"en", "fr", ...}. The local language will be used but if the local language is not supported the default language will be French.
	 * @param MapCenter - The default center of the GeoTrails Map
	 * @param MapZoom - The default zoom of the GeoTrails Map
	 */
	public GeoTrails(Activity activity, String user, String[] languages, GIWgs MapCenter, float MapZoom) {
		SetVar(activity, user, languages, MapCenter, MapZoom, 0);
	}
	
	/**
	 * Construct the GeoTrails Library
	 * @param activity - Current activity using the library
	 * @param user - The user id to use for the trails
	 * @param languages - An String array with the supported languages: new String[]{"en", "fr", ...}. The local language will be used but if the local language is not supported the default language will be French.
	 * @param MapCenter - The default center of the GeoTrails Map
	 * @param MapZoom - The default zoom of the GeoTrails Map
	 * @param SplashId - The id of the Splash picture from your own R.class
	 */
	public GeoTrails(Activity activity, String user, String[] languages, GIWgs MapCenter, float MapZoom, int SplashId) {
		SetVar(activity, user, languages, MapCenter, MapZoom, SplashId);
	}


	/**
	 * ACTIVITY and INFLATER must be assigned before setSplash runs, because touching Splash runs
	 * its static initialisers, which read GeoTrails.ACTIVITY, and setImage inflates through
	 * INFLATER.
	 */
	private void SetVar(Activity activity, String user, String[] languages, GIWgs MapCenter, float MapZoom, int SplashId) {

		ACTIVITY = activity;
		DATABASE = new Database(ACTIVITY, "geotrails", null, 1);
		INFLATER = (LayoutInflater) ACTIVITY.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LANGUAGES = languages;
		
		// Use the device language if supported, otherwise fall back to French
		String local = Locale.getDefault().getLanguage();
		boolean found = false;
		// Throws NullPointerException if languages is null; an empty array falls through to
		// French.
		for (String lang : LANGUAGES) {
			// The device language code is used as a regular expression against each supported
			// entry; for plain codes like "en" this is an exact match.
			if (lang.matches(local)) {
				LOCAL = lang;
				found = true;
				break;
			}
		}
		if (!found) {
			// Changes the default locale for the whole process, so later Locale.getDefault calls
			// report French.
			Locale.setDefault(Locale.FRENCH);
			LOCAL = DEFAULT_LOCAL;
		}
			
		USER = user;

		// Null center and a zoom of 0 or less mean "not given" and keep the defaults; Start
		// replays these values once Map exists.
		if (MapCenter != null) GeoTrails.MapCenter = MapCenter;
		if (MapZoom > 0) GeoTrails.MapZoom = MapZoom;
		// Resource ids are positive, so 0 means no custom splash image.
		if (SplashId > 0) setSplash(SplashId);
		
		DisplayMetrics metrics = new DisplayMetrics();
		ACTIVITY.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Used for the fallback margins in setLayoutParams, e.g. density 2.0 turns 50 into 100 px.
		DENSITY = metrics.density;			

	}

	/**
	 * Start the GeoTrails Library and load the content. Show's thread and Layout() may both call
	 * it; the lock makes the later call wait for the first, which has then set LAYOUT.
	 */
	private static synchronized void Start() {
		if (LAYOUT != null) return;

		Downloads.getAll();
		
		// Map must be created before setMapCenter and setMapZoom below, and List before
		// List.calculate.
		Map = new Map();
		List = new List(Type.List);
		Find = new Find();
		Bookmark = new List(Type.Bookmark);
		SearchList = new List(Type.Find);
		 
		Buttons = new Buttons();
		Banner = new Banner();
		LAYOUT = new RelativeLayout(ACTIVITY);

		TRAILS = DATABASE.getTrails();

		List.calculate(TRAILS);

		if (MapCenter != null) setMapCenter(MapCenter);

		if (MapZoom > 0) setMapZoom(MapZoom);

		// Set only after every page and TRAILS exist; Splash's handler waits for this flag before
		// building the Home page.
		finishedLoad = true;
		// The database is closed after loading, so later reads such as getBookmarks reopen it
		// first.
		DATABASE.close();
	}

	/**
	 * Show the content with the splash screen.
	 * The final content will be available throw >> GeoTrails.Layout()
	 */
	public void Show() {
		Splash.Start();
		new Thread() {
			@Override
			public void run() {
				// Handlers created on this worker thread need a Looper; Looper.loop is never
				// called, so messages posted to it are not processed.
				Looper.prepare();
				Start();
			}
		}.start();
		// The switch to Home normally happens in Splash's handler once finishedLoad is true; this
		// path runs only if the splash timer has already finished.
		if (Splash.handler != null && Splash.finishedTime == true) {
			Splash.handler.sendMessage(Splash.Stop());
			Show(TabMenu.Home);
		}
	}

	/**
	 * Show a specific page with the GeoTrails.TabMenu Enum
	 * @param Page - GeoTrails.TabMenu.Home, GeoTrails.TabMenu.Map, GeoTrails.TabMenu.List, GeoTrails.TabMenu.Find and GeoTrails.TabMenu.Bookmark show a specific page
	 */
	public static void Show(TabMenu Page) {
		// Keeps the previous page for onBackPressed from Details; showing the same page twice
		// makes LASTMENU equal to it.
		if (MENU != null) LASTMENU = MENU;
		MENU = Page;
		// Placeholder so addView gets a view even for Nothing or an unmatched page.
		View v = new View(ACTIVITY);

		// Map state is saved and its popup and mapping stopped before every switch, including
		// switches to the map itself.
		Map.save();
		Map.getPopupLabel().dismiss();
		Map.stopMapping();

		Buttons.setSelected(Page);

		Banner.setTitle(Page);
		Banner.setBanner(BANNER_PORTRAIT, BANNER_PORTRAIT_BACK, BANNER_LANDSCAPE, BANNER_LANDSCAPE_BACK);
		switch (MENU) {
		case Home:
			v = Home.view();
			Home.checkBackButton();
			break;
		case List:
			v = List.view(Type.List);
			Banner.setBackButton(false);
			break;
		case Map:
			v = Map.view();
			Banner.setBackButton(false);
			break;
		case Find:
			v = Find.view();
			Banner.setBackButton(false);
			break;
		case Bookmark:
			getBookmarks();
			v = Bookmark.view(Type.Bookmark);
			Banner.setBackButton(false);
			break;
		case SearchList:
			v = SearchList.view(Type.Find);
			Banner.setBackButton(true);
			break;
		case Details:
			v = Details.view();
			Banner.setBackButton(false);
			break;
		default:
			break;
		}

		// A view can have only one parent, so the old children are removed before pages are added
		// again, or addView throws IllegalStateException.
		LAYOUT.removeAllViews();

		// The list is recomputed only when arriving from a page other than List or Details, so
		// returning from Details keeps the list as it was.
		if (LASTMENU != TabMenu.List && LASTMENU != TabMenu.Details && MENU == TabMenu.List) List.calculate(TRAILS);

		Map.initButtons();

		// Children added later are drawn on top, so banner and buttons overlay the page view.
		LAYOUT.addView(v);
		LAYOUT.addView(Banner.view());
		LAYOUT.addView(Buttons.view());

		setLayoutParams(v);
		setDefaultOrientation();

		if (MENU == TabMenu.Map) {
			Map.isTabLayers();
		}
	}

	/**
	 * Setting the layout parameters for the new selected page
	 * @param v - The actual view for the Present Page
	 */
	public static void setLayoutParams(View v) {
		RelativeLayout.LayoutParams lpv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// Heights are 0 before the first layout pass; the fallback reserves 50 dp at top and
		// bottom.
		if (Banner.view().getHeight() != 0 && Buttons.view().getHeight() != 0) {
			lpv.setMargins(0, Banner.view().getHeight(), 0, Buttons.view().getHeight());			
		} else {
			lpv.setMargins(0, (int) (50 * DENSITY), 0, (int) (50 * DENSITY));			
		}
		
		v.setLayoutParams(lpv);
	}

	/**
	 * Get the selected trails from the database (bookmarked trails)
	 */
	private static void getBookmarks() {
		DATABASE.openDatabase();
		Bookmark.calculate(DATABASE.getBookmarks());
		DATABASE.close();
	}

	/**
	 * "onBackPressed" method for GeoTrails >> Action for the Back Button of the device (if exist)
	 * @param v - For example: If a button has been clicked or a menu selected
	 */
	public static void onBackPressed(View v) {
		// Pages not listed here ignore the back button; Details returns to the page shown before
		// it.
		switch (MENU) {
		case Home:
			Home.goBack();
			break;
		case SearchList:
			Show(TabMenu.Find);
			break;
		case Details:
			Show(LASTMENU);
			break;
		default:
			break;
		}
	}

	/**
	 * Apply the current device orientation to the banner
	 */
	public static void setDefaultOrientation() {
		// Marks that a page has been shown; setOrientationChanged ignores calls made before this.
		isViewShown = true;
		if (isViewShown) {
			int orientation = ACTIVITY.getResources().getConfiguration().orientation;
			// Orientations other than landscape or portrait leave the banner unchanged.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Banner.setOrientationChanged(LANDSCAPE);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				Banner.setOrientationChanged(PORTRAIT);
			}
		}
	}

	/**
	 * Return the RelativeLayout which contains all the views with GeoTrails library
	 * @return LAYOUT - The view (RelativeLayout) which contains all the views with GeoTrails library
	 */
	public static View Layout() {
		// Builds everything synchronously on the caller's thread if Start has not run yet, or waits
		// for the Start that Show's thread is running.
		if (LAYOUT == null) Start();
		return LAYOUT;
	}

	/**
	 * Set the Center for the Map
	 * @param center - An GIWgs point with the WGS84 (longitude, latitude) coordinates to center the map.
	 */
	public static void setMapCenter(GIWgs center) {
		Map.setCenter(center);
	}

	/**
	 * Set the Zoom for the Map
	 * @param zoom - A float value to zoom inside or outside
	 */
	public static void setMapZoom(float zoom) {
		Map.setZoom(zoom);
	}

	/**
	 * Change the LayerMap
	 * @param layer - The layer to use for the map
	 */
	public void setMapLayer(int layer) {
		Map.setLayer(layer);
	}

	/**
	 * Set a different Splash from the standard
	 * @param res - The resource id of the image in your own R.class
	 */
	public void setSplash(int res) {
		Splash.setImage(res);
	}

	/**
	 * Set the orientation
	 * @param Orientation - PORTRAIT >> For portrait orientation | LANDSCAPE >> For landscape orientation
	 */
	public void setOrientationChanged(int Orientation) {
		if (isViewShown) Banner.setOrientationChanged(Orientation);
	}

	/**
	 * Set the header banner of the app
	 * @param portrait - The MENU banner
	 * @param pback - The BACK banner
	 * @param landscape - The MENU banner in Landscape
	 * @param lback - The BACK banner in Landscape position
	 */
	public void setBanner(View portrait, View pback, View landscape, View lback) {
		// Stored only; the banners are applied on the next Show, so set them before the first page
		// appears.
		BANNER_PORTRAIT = portrait;
		BANNER_PORTRAIT_BACK = pback;
		BANNER_LANDSCAPE = landscape;
		BANNER_LANDSCAPE_BACK = lback;
	}

	/**
	 * Set the header banner of the app
	 * @param portraitImg - The MENU banner image resource >> can be transparent if just the layout behind is needed
	 * @param pbackImg - The BACK banner
	 * @param landscapeImg - The MENU banner in Landscape
	 * @param LbackImg - The BACK banner in Landscape position
	 */
	public void setBanner(int portraitImg, int pbackImg, int landscapeImg, int LbackImg) {
		View portrait, pback, landscape, lback;

		portrait = getBannerView(portraitImg);
		pback = getBannerView(pbackImg);
		landscape = getBannerView(landscapeImg);
		lback = getBannerView(LbackImg);

		setBanner(portrait, pback, landscape, lback);
	}

	/**
	 * Build the view of a header banner
	 * @param image - The image resource of the banner
	 * @return ImageView iv - The ImageView containing the banner
	 */
	private ImageView getBannerView(int image) {
		ImageView iv = new ImageView(ACTIVITY);
		RelativeLayout.LayoutParams lpv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(lpv);
		iv.setImageResource(image);
		// FIT_XY stretches the image to fill the banner without keeping its aspect ratio.
		iv.setScaleType(ScaleType.FIT_XY);

		return iv;
	}

	/**
	 * Return the PopupWindow >> to check if exist or not
	 * @return Map.getPopupLabel() - The PopupWindow of the map is exist, if not return null
	 */
	public PopupWindow getPopupLabel() {
		// Map is null until Start has run.
		if (Map != null) return Map.getPopupLabel();
		else return null;
	}

	/**
	 * Stop the GeoTrails Library
	 * Kill the app
	 */
	public void Stop() {
		if (Map != null) Map.stopMapping();
		if (Misc.gpxm != null) Misc.gpxm.kill();
		
		// Ends the whole process immediately, so the map and GPXm are stopped first; nothing after
		// this runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Set a other OPR Camptocamp TMS Layer to the MapView
	 * @param layer - The OPR Camptocamp TMS Layer
	 */
	public void addOPRMapLayer(String layer) {
		addOPRMapLayer(layer, null, null);
	}
	
	/**
	 * Set a other OPR Camptocamp TMS Layer to the MapView
	 * @param layer - The OPR Camptocamp TMS Layer
	 * @param name - Normally the name of the layer
	 * @param icon - The name of the bitmap of the layer >> you have to put it on your own Drawable the bitmap. If no icon is needed, just put it null.
	 */
	public void addOPRMapLayer(String layer, String name, String icon) {
		// Appends to a static list shared by all instances; duplicates are not filtered.
		OPRLAYERS.add(new GIGeoTrailsLayer(layer, name, icon));
	}

	/**
	 * Add a project TMS Camptocamp Layer to the MapView
	 * @param layer - The project TMS Layer
	 */
	public void addProjectMapLayer(String layer) {
		addProjectMapLayer(layer, null, null);
	}
	
	/**
	 * Add a project TMS Camptocamp Layer to the MapView
	 * @param layer - The project TMS Layer
	 * @param name - Normally the name of the layer
	 * @param icon - The name of the bitmap of the layer >> you have to put it on your own Drawable the bitmap. If no icon is needed, just put it null
	 */
	public void addProjectMapLayer(String layer, String name, String icon) {
		PROJECTLAYERS.add(new GIGeoTrailsLayer(layer, name, icon));
	}

	/**
	 * Add a tracer marker to the MapView
	 * @param projectId - The id of the project
	 * @param lastPositions - Show the last X position
	 * @param bmp - The name of the bitmap of the tracer >> you have to put it on your own Drawable the bitmap. If no icon is needed, just put it null.
	 */
	public void addMapTracer(String projectId, int lastPositions, String bmp) {
		TRACER_ICON = bmp;
		PROJECT_ID = projectId;
		LAST_POSITIONS = lastPositions;
		// Nothing in this class resets isDynamicTracer, so the tracer stays enabled once added.
		isDynamicTracer = true;
	}
	
	/**
	 * Set if the GPXm media support is enabled
	 * @param value - false or true
	 */
	public void enableGPXm(boolean value) {
		isMediaSupport = value;
	}

	/**
	 * Set the database version to be checked
	 * @param version - The version of the database, e.g. "1.0.6"
	 */
	public void isDatabaseVersion(String version) {
		checkDatabaseVersion = version;
	}

	/**
	 * Not static, so it can only be created through a GeoTrails instance; a layer starts hidden.
	 */
	public class GIGeoTrailsLayer {

		public String layer, name, icon;
		public TMSMapLayer tmsmaplayer;
		public boolean isShown = false;

		public GIGeoTrailsLayer(String layer) {
			this.layer = layer;
			this.name = null;
			this.icon = null;
		}
		
		public GIGeoTrailsLayer(String layer, String name, String icon) {
			this.layer = layer;
			this.name = name;
			this.icon = icon;
		}
		
		public void setName(String name) {
			this.name = name;			
		}
		public void setIcon(String icon) {
			this.icon = icon;			
		}
		public void setTMSMapLayer(TMSMapLayer tms) {
			this.tmsmaplayer = tms;
		}
		public void show() { isShown = true; }
		public void hide() { isShown = false; }
	}

	public enum TabMenu {
		/**
		 * Nothing has no case in Show, which then shows an empty placeholder view.
		 */
		Home, Map, List, Find, Bookmark, Details, SearchList, Nothing
	}
}
