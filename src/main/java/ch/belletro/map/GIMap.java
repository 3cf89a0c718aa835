/*
 * Wraps a tile map view in a RelativeLayout and gives one entry point for base and custom tile
 * layers, static and dynamic markers, trailing tracers, lines, KML/KMZ overlays, GPS and compass
 * following, a loading box and a marker-click popup. The constructor sets things up in a fixed
 * order: density-based popup sizes, bitmaps and default styles, the view with its options and
 * popup, the four base layers, then the starting layer, zoom, centre and default overlay layers.
 * Most state (view, layout, GPS marker, bitmaps, styles, cache flag and path) lives in static
 * fields, so each new instance rebinds them for all instances. Marker clicks run from the map
 * listener through a pixel-distance search over the default marker layer into the popup list and
 * the OnGIMapListener callbacks, while map moves, map clicks and child removal dismiss the popup
 * through PopupHandler.
 */
package ch.belletro.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.belletro.object.GIBBox;
import ch.belletro.object.GILabel;
import ch.belletro.object.GILine;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIPolyLine;
import ch.belletro.object.GIWgs;
import ch.belletro.object.GIZoom;
import ch.belletro.tools.KMLReader;
import ch.belletro.tools.LoadingBox;
import ch.belletro.tools.TileUtils;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.log.Log;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.UnscaledBitmapLoader;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

public class GIMap {
	/**
	 * Base-layer ids are also the indexes into layers, urls and ZOOM_BOUND, and setLayer(int)
	 * expects one of them (0 to 3); any other value throws ArrayIndexOutOfBoundsException there.
	 */
	public static int LAYER_SATELLITE = 1;
	public static int LAYER_STREET = 2;
	public static int LAYER_TOPO = 0;
	public static int LAYER_OSM = 3;
	public static int LAST_PTID = 0;

	private Context context = null;
	private OnGIMapListener gimaplistener;
	/**
	 * Static, so the static locationlistener can reach it; it holds the view of the most recently
	 * constructed instance.
	 */
	private static MapView MAPVIEW;
	private static RelativeLayout MAP;
	private static boolean isCache = false;
	private static String cachePath;
	private static String defPackage;
	private static DynamicMarker gpsMarker;
	private static LoadingBox LOADING_BOX;
	private static PointStyle DEF_POINT_STYLE;
	private static LineStyle DEF_LINE_STYLE;
	private static LocationManager locationmanager;
	/**
	 * Each fix is projected to map coordinates, stored in pos and applied to gpsMarker, and the
	 * view is recentred only while gpsTrack is true. It depends on gpsMarker already existing,
	 * which the constructor ensures by calling setGPSPosition(true) once.
	 */
	private static LocationListener locationlistener = new LocationListener() {
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				pos = proj.fromWgs84((float) loc.getLongitude(),
						(float) loc.getLatitude());
				gpsMarker.setMapPos(pos);
				if (gpsTrack) {

					MAPVIEW.setFocusPoint(pos);
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * MIN_ZOOM and MAX_ZOOM clamp setZoom, set the view's zoom range in options() and are the
	 * default range of addLayer(String); per-layer bounds in ZOOM_BOUND can be wider, for example
	 * 2 to 19 for OSM, while the view range stays 7 to 18.
	 */
	private static int MAX_ZOOM = 18;
	private static int MIN_ZOOM = 7;
	private static Projection proj = new EPSG3857();
	/**
	 * Also used as the offset for custom layer ids, so the first addLayer call produces id 5.
	 */
	private static int NBR_LAYERS = 4;
	/**
	 * Single layer holding gpsMarker; setGPSPosition(true) adds it to the view and shows it,
	 * setGPSPosition(false) only hides it.
	 */
	private static MarkerLayer gpsLayer = new MarkerLayer(proj);
	private PopupWindow popuplabel;
	private static ImmutableMapPos pos;

	/**
	 * Incremented before each custom id is built, so ids run 5, 6, 7 and so on, and removeLayer
	 * never frees one.
	 */
	private int customLayer = 0;
	/**
	 * createBaseLayers replaces each row with {name, base URL}; only index 1 is read.
	 */
	private String[][] urls = new String[NBR_LAYERS][NBR_LAYERS];
	/**
	 * Marker size used whenever a GIMarker carries no size of its own.
	 */
	private static float markerSize = 0.35f;
	private Layer[] layers = new Layer[NBR_LAYERS];
	private static boolean gpsTrack = false;
	/**
	 * The overlay groups are kept in separate layers so clearDefaultMarker and removeKML can swap
	 * one group for a fresh layer without touching the others; only defMarkerLayer is searched for
	 * nearby markers when one is clicked.
	 */
	private MarkerLayer defMarkerLayer = new MarkerLayer(proj);
	private MarkerLayer defKMLMarkerLayer = new MarkerLayer(proj);
	private MarkerLayer defDynMarkerLayer = new MarkerLayer(proj);
	private GeometryLayer defGeomLayer = new GeometryLayer(proj);
	private GeometryLayer defGeomKML = new GeometryLayer(proj);
	private static Bitmap bmpPt;
	private static Bitmap bmpDef;
	private static Bitmap bmpGPS;
	private static Bitmap bmpCirc;
	private static Bitmap bmpRectRound;
	public static GIWgs GI_EPALINGES = new GIWgs(6.659667, 46.543484);
	public static GIWgs GI_SIERRE = new GIWgs(7.538694, 46.283125);
	private float zoom = 15;
	private GIWgs center = new GIWgs(GI_EPALINGES.longitude,
			GI_EPALINGES.latitude);
	/**
	 * Indexed by base-layer id; createBaseLayers fills it with add(index, ...) in the order 0, 1,
	 * 2, 3, which is the only order those calls accept on an empty list.
	 */
	private static List<GIZoom> ZOOM_BOUND = new ArrayList<GIZoom>();
	/**
	 * Running bounding box of points placed by addPoint. Minimums start at 999999 and maximums at
	 * 0, so the first point with positive coordinates replaces all four; after (6.66, 46.54) and
	 * (7.54, 46.28) the box spans longitude 6.66 to 7.54 and latitude 46.28 to 46.54.
	 */
	private Double MIN_LONGITUDE = 999999.0;
	private Double MIN_LATITUDE = 999999.0;
	private Double MAX_LONGITUDE = 0.0;
	private Double MAX_LATITUDE = 0.0;
	/**
	 * Popup size in pixels, raised by the constructor for dense screens.
	 */
	private int labelWidth = 330;
	private int labelHeight = 160;

	/**
	 * Thresholds in dpi: above 320 the popup is 500 by 300, above 240 it is 370 by 180, otherwise
	 * 330 by 160; a 480 dpi screen gets 500 by 300.
	 */
	private int highDensity = 240;
	private int maxDensity = 320;
	private ArrayList<MarkerLayer> customMarkerLayer = new ArrayList<MarkerLayer>();
	private PopupHandler popupHandler = new PopupHandler();
	/**
	 * Last touch position on the view, written by the touch listener; both stay 0 until the first
	 * touch, and the popup is only shown when both are positive.
	 */
	private float clickX;
	private float clickY;

	/**
	 * The context must be an Activity, because it is cast to read the display metrics here and
	 * again in labelEntry.
	 */
	public GIMap(Context c) {
		context = c;
		Display display = ((Activity) c).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		labelWidth = 330;
		labelHeight = 160;
		if (outMetrics.densityDpi > maxDensity) {
			labelWidth = 500;
			labelHeight = 300;
		} else if (outMetrics.densityDpi > highDensity) {
			labelWidth = 370;
			labelHeight = 180;
		}
		defPackage = c.getPackageName();
		// defPackage has to be set before any resource lookup below, since every bitmap is found
		// by name in this package's drawables.
		LOADING_BOX = new LoadingBox(c);

		// Compass init
		compassManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		// getSensorList can return an empty list; the caught IndexOutOfBoundsException then leaves
		// compass null.
		try {
			compass = compassManager.getSensorList(Sensor.TYPE_ORIENTATION)
					.get(0);
		} catch (IndexOutOfBoundsException e) {
		}

		bmpRectRound = BitmapFactory.decodeResource(c.getResources(),
				c.getResources().getIdentifier("rectround", "drawable",
						defPackage));

		bmpCirc = BitmapFactory.decodeResource(c.getResources(), c
				.getResources().getIdentifier("circ", "drawable", defPackage));

		// The marker bitmaps (GPS, default pin, point) go through UnscaledBitmapLoader, whereas
		// the line and point textures above use BitmapFactory.
		bmpGPS = UnscaledBitmapLoader.decodeResource(c.getResources(), c
				.getResources().getIdentifier("gps", "drawable", defPackage));

		bmpDef = UnscaledBitmapLoader.decodeResource(c.getResources(), c
				.getResources().getIdentifier("pinred", "drawable", defPackage));
		bmpPt = UnscaledBitmapLoader.decodeResource(c.getResources(), c
				.getResources().getIdentifier("point", "drawable", defPackage));

		locationmanager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);

		// Default styles used by addLine and addPolyline when the requested width is 0 or less;
		// the point size 0.045 is 0.9 times the line width 0.05, matching the ratio addLine uses
		// for custom widths.
		DEF_LINE_STYLE = LineStyle.builder().setColor(Color.RED)
				.setBitmap(bmpRectRound).setWidth(0.05f).build();

		DEF_POINT_STYLE = PointStyle.builder().setColor(Color.RED)
				.setBitmap(bmpCirc).setSize(0.045f).build();

		MAP = new RelativeLayout(c);
		MAPVIEW = new MapView(context);

		// Components GI
		Components comp = new Components();
		MAPVIEW.setComponents(comp);

		// options() builds the popup from labelWidth/labelHeight and uses defPackage and MAP, so
		// those must be set first. createBaseLayers() must run before setLayer, which indexes layers.
		options();
		createBaseLayers();

		MAPVIEW.startMapping();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.setMargins(0, 0, 0, -300);
		MAPVIEW.setLayoutParams(lp);

		// isCache is static, so a cache enabled by an earlier instance already applies to this
		// first setLayer call.
		setLayer(GIMap.LAYER_STREET);
		setZoom(zoom);
		setCenter(center);
		// Overlay layers are added after the base layer, in this order.
		MAPVIEW.getLayers().addLayer(defMarkerLayer);
		MAPVIEW.getLayers().addLayer(defKMLMarkerLayer);
		MAPVIEW.getLayers().addLayer(defDynMarkerLayer);
		MAPVIEW.getLayers().addLayer(defGeomLayer);
		MAPVIEW.getLayers().addLayer(defGeomKML);
		// Enabling and then disabling GPS creates gpsMarker and adds gpsLayer once, so later
		// location updates always find a marker. The enabling call also moves the focus to the
		// last known fix when one exists, overriding the centre set just above, and the disabling
		// call then hides the layer and stops the updates.
		setGPSPosition(true);
		setGPSPosition(false);

		// The view joins the layout only after every setting and layer is in place.
		MAP.addView(MAPVIEW);

	}

	public void setOnGIMapListener(OnGIMapListener l) {
		this.gimaplistener = l;
	}

	/**
	 * Sets a 40 MB texture cache and a 20 MB compressed cache; setUpClickPopup reads labelWidth,
	 * labelHeight, defPackage and MAP, all set by the constructor before this runs.
	 */
	private void options() {
		MAPVIEW.getOptions().setTextureMemoryCacheSize(40 * 1024 * 1024);
		MAPVIEW.getOptions().setCompressedMemoryCacheSize(20 * 1024 * 1024);
		MAPVIEW.getOptions().setMarkerClickTolerance(1F);
		MAPVIEW.getOptions().setKineticPanning(true);
		MAPVIEW.getConstraints().setZoomRange(new Range(MIN_ZOOM, MAX_ZOOM));
		setUpClickPopup();
		Log.setShowError(true);
	}

	/**
	 * Only records the path; it takes effect on the next setLayer call with a layer other than
	 * LAYER_TOPO.
	 */
	public void enableCache() {
		isCache = true;
		cachePath = context.getDatabasePath("mapcache").getPath();
	}

	/**
	 * Applies at once: the persistent cache is pointed at mapnocache.db with size 0.
	 */
	public void disableCache() {
		isCache = false;
		MAPVIEW.getOptions().setPersistentCachePath(
				context.getCacheDir() + File.separator + "mapnocache.db");
		MAPVIEW.getOptions().setPersistentCacheSize(0);
	}

	/**
	 * The argument is appended to the path, so "3" loads tiles under the opr3 folder, with the
	 * default zoom range of 7 to 18.
	 */
	public TMSMapLayer addOPRLayer(String num) {
		return addLayer("http://tiles.example/wms-c/testgi/opr/1.0.0/opr"
				+ num + "/");

	}

	/**
	 * Uses the same "/" and ".png" arguments as the base layers and the fixed 7 to 18 zoom range;
	 * the new layer is added on top of the existing ones.
	 */
	public TMSMapLayer addLayer(String URL) {

		customLayer++;
		TMSMapLayer layer = new TMSMapLayer(proj, MIN_ZOOM, MAX_ZOOM,
				customLayer + NBR_LAYERS, URL, "/", ".png");
		MAPVIEW.getLayers().addLayer(layer);
		return layer;
	}

	public TMSMapLayer addLayer(String URL, int min_zoom, int max_zoom) {

		customLayer++;
		TMSMapLayer layer = new TMSMapLayer(proj, min_zoom, max_zoom,
				customLayer + NBR_LAYERS, URL, "/", ".png");
		MAPVIEW.getLayers().addLayer(layer);
		return layer;
	}

	public void removeLayer(TMSMapLayer layer) {
		MAPVIEW.getLayers().removeLayer(layer);
	}

	/**
	 * For any layer but LAYER_TOPO with the cache enabled, mapping is stopped and restarted before
	 * the persistent cache is pointed at cachePath with 50 MB. In every other case only a file
	 * named nocache in the cache directory is deleted if present. A SQLiteException is printed and
	 * swallowed, so the base layer is switched either way.
	 */
	public void setLayer(int layer) {
		try {
			if (layer != LAYER_TOPO && isCache == true) {
				stop();
				start();
				MAPVIEW.getOptions().setPersistentCachePath(cachePath);
				MAPVIEW.getOptions().setPersistentCacheSize(50 * 1024 * 1024);
			} else {
				File nocache = new File(context.getCacheDir() + File.separator
						+ "nocache");
				if (nocache.exists()) {
					nocache.delete();
				}
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		MAPVIEW.getLayers().setBaseLayer(layers[layer]);
	}

	/**
	 * Each base layer takes its zoom bounds from ZOOM_BOUND and its tile URL from index 1 of its
	 * urls row, and is built with its own id. Street is set as the base layer here, and the
	 * constructor sets it again through setLayer.
	 */
	private void createBaseLayers() {
		ZOOM_BOUND.add(GIMap.LAYER_TOPO, new GIZoom(9, 15));
		ZOOM_BOUND.add(GIMap.LAYER_SATELLITE, new GIZoom(5, 19));
		ZOOM_BOUND.add(GIMap.LAYER_STREET, new GIZoom(5, 18));
		ZOOM_BOUND.add(GIMap.LAYER_OSM, new GIZoom(2, 19));
		urls[GIMap.LAYER_TOPO] = new String[] {
				"topomaps",
				"http://tiles.example/wms-c/testgi/topomaps/1.0.0/ch/" };
		urls[GIMap.LAYER_SATELLITE] = new String[] {
				"satellite",
				"http://tiles.example/wms-c/testgi/gimaps/1.0.0/satellite/" };
		urls[GIMap.LAYER_STREET] = new String[] {
				"street",
				"http://tiles.example/wms-c/testgi/gimaps/1.0.0/street/" };
		urls[GIMap.LAYER_OSM] = new String[] { "osm",
				"http://tile.openstreetmap.org/" };

		layers[GIMap.LAYER_TOPO] = new TMSMapLayer(proj,
				ZOOM_BOUND.get(GIMap.LAYER_TOPO).min,
				ZOOM_BOUND.get(GIMap.LAYER_TOPO).max, GIMap.LAYER_TOPO,
				urls[GIMap.LAYER_TOPO][1], "/", ".png");

		layers[GIMap.LAYER_SATELLITE] = new TMSMapLayer(proj,
				ZOOM_BOUND.get(GIMap.LAYER_SATELLITE).min,
				ZOOM_BOUND.get(GIMap.LAYER_SATELLITE).max, GIMap.LAYER_SATELLITE,
				urls[GIMap.LAYER_SATELLITE][1], "/", ".png");

		layers[GIMap.LAYER_STREET] = new TMSMapLayer(proj,
				ZOOM_BOUND.get(GIMap.LAYER_STREET).min,
				ZOOM_BOUND.get(GIMap.LAYER_STREET).max, GIMap.LAYER_STREET,
				urls[GIMap.LAYER_STREET][1], "/", ".png");

		layers[GIMap.LAYER_OSM] = new TMSMapLayer(proj,
				ZOOM_BOUND.get(GIMap.LAYER_OSM).min,
				ZOOM_BOUND.get(GIMap.LAYER_OSM).max, GIMap.LAYER_OSM,
				urls[GIMap.LAYER_OSM][1], "/", ".png");

		MAPVIEW.getLayers().setBaseLayer(layers[GIMap.LAYER_STREET]);
	}

	/**
	 * Callers must add this layout to their own view hierarchy; because MAP is static it is the
	 * layout of the newest instance.
	 */
	public RelativeLayout view() {
		return MAP;
	}

	/**
	 * Out-of-range values are clamped: 20 becomes 18, 3 becomes 7, and 12.5 is passed through
	 * unchanged.
	 */
	public void setZoom(float zoom) {
		if (zoom < MIN_ZOOM) {
			MAPVIEW.setZoom(MIN_ZOOM);
		} else if (zoom > MAX_ZOOM) {
			MAPVIEW.setZoom(MAX_ZOOM);
		} else {
			MAPVIEW.setZoom(zoom);
		}
	}

	/**
	 * The Double coordinates are narrowed to float before projection, so longitude and latitude
	 * must not be null.
	 */
	public void setCenter(GIWgs point) {
		MAPVIEW.setFocusPoint(proj.fromWgs84(point.longitude.floatValue(),
				point.latitude.floatValue()));
	}

	// Compass
	private SensorManager compassManager;
	private Sensor compass;
	private final SensorEventListener compassListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0] of the orientation sensor is the azimuth in degrees; negating it turns the
			// map against the device heading.
			MAPVIEW.setRotation(-event.values[0]);
		}
	};

	/**
	 * Disabling unregisters the listener and resets rotation to 0. Enabling passes compass as it
	 * stands, which is null on devices without an orientation sensor.
	 */
	public void setCompass(boolean enable) {
		if (enable) {
			compassManager.registerListener(compassListener,
					compass, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			compassManager.unregisterListener(compassListener);
			MAPVIEW.setRotation(0);
		}

	}

	/**
	 * Enabling requests GPS updates with 0 ms and 0 m minimums and takes the last GPS fix, or
	 * failing that the last network fix. Without either, it uses the instance's initial center,
	 * not the current focus. The marker is created only once, then moved there along with the
	 * focus. Coordinates are returned only when a last known fix exists; otherwise, and always
	 * when disabling, the result is null.
	 */
	public GIWgs setGPSPosition(boolean enable) {
		if (enable) {
			locationmanager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationlistener);

			Location lastlocation = locationmanager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastlocation == null) {
				lastlocation = locationmanager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			ImmutableMapPos last = proj.fromWgs84(
					center.longitude.floatValue(), center.latitude.floatValue());
			if (lastlocation != null) {
				last = proj.fromWgs84((float) lastlocation.getLongitude(),
						(float) lastlocation.getLatitude());
			}

			if (gpsMarker == null) {
				gpsMarker = new DynamicMarker(last, null, MarkerStyle.builder()
						.setBitmap(bmpGPS).setSize(markerSize).setAnchorX(0)
						.setAnchorY(0).build(), null);
				gpsLayer.add(gpsMarker);
			}

			gpsMarker.setMapPos(last);
			MAPVIEW.setFocusPoint(last);
			MAPVIEW.getLayers().addLayer(gpsLayer);
			gpsLayer.setVisible(true);
			if (lastlocation != null) {
				return new GIWgs(lastlocation.getLongitude(),
						lastlocation.getLatitude());
			}
		} else {
			if (gpsLayer != null) {
				gpsLayer.setVisible(false);
			}
			if (locationlistener != null) {
				locationmanager.removeUpdates(locationlistener);
			}
		}
		return null;
	}

	/**
	 * Registers locationlistener as a side effect, so the GPS marker keeps moving until
	 * setGPSPosition(false) removes the updates.
	 */
	public GIWgs getGPSPosition() {
		locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				0, 0, locationlistener);

		Location lastlocation = locationmanager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastlocation == null) {
			lastlocation = locationmanager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (lastlocation != null) {
			return new GIWgs(lastlocation.getLongitude(),
					lastlocation.getLatitude());
		} else {
			return null;
		}
	}

	/**
	 * Only toggles recentring inside locationlistener; it neither starts nor stops location
	 * updates.
	 */
	public void setGPSTrack(boolean enable) {
		gpsTrack = enable;
	}

	/**
	 * Replaces the layer instead of emptying it; the fresh layer goes to the end of the view's
	 * layer list, after the other overlays.
	 */
	public void clearDefaultMarker() {
		MAPVIEW.getLayers().removeLayer(defMarkerLayer);
		defMarkerLayer = new MarkerLayer(proj);
		MAPVIEW.getLayers().addLayer(defMarkerLayer);
	}

	/* Add point in the map */

	private void addPoint(GIMarker point, Bitmap pin, float size,
			MarkerLayer layer) throws ConcurrentModificationException {
		// Only titled markers get a GILabel, and the click handler ignores markers without a
		// label, so untitled markers never open the popup.
		Label label = null;
		if (point.title != null) {
			label = new GILabel(point, context);
		}

		MarkerStyle style = null;
		// If building the style throws NullPointerException, the style is rebuilt with bmpPt.
		try {
			style = MarkerStyle.builder().setSize(size).setBitmap(pin)
					.setAnchorX(0).setAnchorY(0).build();
		} catch (NullPointerException e) {
			style = MarkerStyle.builder().setSize(size).setBitmap(bmpPt)
					.setAnchorX(0).setAnchorY(0).build();
		}
		Marker newMarker = new Marker(proj.fromWgs84(
				point.coordinates.longitude.floatValue(),
				point.coordinates.latitude.floatValue()), label, style, null);
		// A null layer sends the marker to defMarkerLayer, the layer the click handler searches.
		if (layer != null) {
			layer.add(newMarker);
		} else {
			defMarkerLayer.add(newMarker);
		}

		if (MIN_LONGITUDE > point.coordinates.longitude) {
			MIN_LONGITUDE = point.coordinates.longitude;
		}
		if (MIN_LATITUDE > point.coordinates.latitude) {
			MIN_LATITUDE = point.coordinates.latitude;
		}
		if (MAX_LONGITUDE < point.coordinates.longitude) {
			MAX_LONGITUDE = point.coordinates.longitude;
		}
		if (MAX_LATITUDE < point.coordinates.latitude) {
			MAX_LATITUDE = point.coordinates.latitude;
		}
	}

	private DynamicMarker addDynamicPoint(GIMarker point, int color, float size,
			Bitmap bmp) throws ConcurrentModificationException {
		Label label = null;
		if (point.title != null) {
			label = new GILabel(point, context);
		}
		// Changes the caller's GIMarker: an id of 7 becomes 10007, and passing the same object
		// twice adds 20000.
		point.id = point.id + 10000;
		MarkerStyle style = null;
		// -1 means no tint; Color.WHITE has the same int value, so white also yields an untinted
		// style.
		if (color != -1) {
			style = MarkerStyle.builder().setSize(size).setBitmap(bmp)
					.setColor(color).setAnchorX(0).setAnchorY(0).build();
		} else {
			style = MarkerStyle.builder().setSize(size).setBitmap(bmp)
					.setAnchorX(0).setAnchorY(0).build();
		}
		DynamicMarker newDynMarker = new DynamicMarker(proj.fromWgs84(
				point.coordinates.longitude.floatValue(),
				point.coordinates.latitude.floatValue()), label, style, null);

		defDynMarkerLayer.add(newDynMarker);
		return newDynMarker;
	}

	/**
	 * point.bmp is lowercased and looked up as a resource of type drawableFolder. point.size only
	 * applies when a custom bitmap is named, so a marker with a size but no bmp gets markerSize. A
	 * Resources.NotFoundException leaves the default pin bmpDef in place.
	 */
	public void addPoint(GIMarker point, String drawableFolder) {
		Bitmap bmp = bmpDef;
		float size = markerSize;
		try {
			if (point.bmp != null && point.bmp.length() > 0) {
				bmp = UnscaledBitmapLoader.decodeResource(
						context.getResources(),
						context.getResources().getIdentifier(
								point.bmp.toLowerCase(), drawableFolder,
								defPackage));
				if (point.size != null) {
					size = point.size;
				}
			}
		} catch (Resources.NotFoundException e) {
		}
		addPoint(point, bmp, size, null);
	}

	/**
	 * Same lookup as the two-argument overload, but the marker goes to the given layer; addKML
	 * uses it with defKMLMarkerLayer.
	 */
	public void addPoint(GIMarker point, String drawableFolder,
			MarkerLayer layer) {
		Bitmap bmp = bmpDef;
		float size = markerSize;
		try {
			if (point.bmp != null && point.bmp.length() > 0) {
				bmp = UnscaledBitmapLoader.decodeResource(
						context.getResources(),
						context.getResources().getIdentifier(
								point.bmp.toLowerCase(), drawableFolder,
								defPackage));
				if (point.size != null) {
					size = point.size;
				}
			}
		} catch (Resources.NotFoundException e) {
		}
		addPoint(point, bmp, size, layer);
	}

	public void addPoint(GIMarker point) {
		addPoint(point, "drawable");
	}

	/**
	 * The point drawable is drawn into the top-left quarter of a bitmap twice its width and
	 * height, through a LightingColorFilter that multiplies each channel by color and adds 1. A 20
	 * by 20 point thus becomes a 40 by 40 bitmap. The inner call receives -1 because the tint is
	 * already baked into the bitmap.
	 */
	public DynamicMarker addDynamicPoint(GIMarker point, int color,
			boolean centerOn) {
		float size = markerSize;
		if (point.size != null) {
			size = point.size;
		}
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				context.getResources().getIdentifier("point", "drawable",
						defPackage));
		Bitmap nBmp = Bitmap.createBitmap(bmp.getWidth() * 2,
				bmp.getHeight() * 2, bmp.getConfig());

		Canvas canvas = new Canvas(nBmp);
		Paint paint = new Paint();
		ColorFilter filter = new LightingColorFilter(color, 1);
		paint.setColorFilter(filter);
		canvas.drawBitmap(bmp, 0, 0, paint);

		DynamicMarker dyn = addDynamicPoint(point, -1, size, nBmp);

		if (centerOn) {
			setCenter(point.coordinates);
		}

		return dyn;
	}

	/**
	 * Builds lastPositions markers from copies of point, so the +10000 id change hits the copies
	 * and not the caller's marker. index runs from lastPositions - 1 down to 0, and alpha is 255
	 * for index 0, 210 for 1, 175 for 2 and 150 for 3 and above. With 4 positions, tracer[0] is
	 * opaque and tracer[3] has alpha 150, and tracer[0] is created last. Zero gives an empty
	 * array.
	 */
	public DynamicMarker[] addDynamicPointTracer(GIMarker point, int color,
			boolean centerOn, int lastPositions) {
		DynamicMarker[] tracer = new DynamicMarker[lastPositions];
		for (int i = 0; i < lastPositions; i++) {
			GIMarker pt = point.copy();
			int index = lastPositions - i - 1;
			int alpha = 0;
			if (index == 0) {
				alpha = 255;
			} else if (index >= 1) {
				alpha = 210;
				if (index == 2) {
					alpha = 175;
				} else if (index > 2) {
					alpha = 150;
				}
			}

			Bitmap bmp = null;
			if (pt.bmp == null) {
				bmp = bmpPt;
			} else {
				bmp = UnscaledBitmapLoader.decodeResource(
						context.getResources(),
						context.getResources().getIdentifier(
								pt.bmp.toLowerCase(), "drawable", defPackage));
			}
			Bitmap nBmp = Bitmap.createBitmap(bmp.getWidth() * 2,
					bmp.getHeight() * 2, bmp.getConfig());

			Canvas canvas = new Canvas(nBmp);
			Paint paint = new Paint();
			ColorFilter filter = new LightingColorFilter(color, 1);
			paint.setAlpha(alpha);
			paint.setColorFilter(filter);
			canvas.drawBitmap(bmp, 0, 0, paint);

			tracer[index] = addDynamicPoint(pt, centerOn, nBmp);
		}

		return tracer;
	}

	/**
	 * image is used only when point.bmp is non-empty, and it is the name looked up instead of
	 * point.bmp; otherwise bmpDef is used.
	 */
	public DynamicMarker addDynamicPoint(GIMarker point, boolean centerOn,
			String image) {
		Bitmap bmp = bmpDef;
		if (point.bmp != null && point.bmp.length() > 0) {
			bmp = UnscaledBitmapLoader.decodeResource(context.getResources(),
					context.getResources().getIdentifier(image, "drawable",
							defPackage));
		}

		return addDynamicPoint(point, centerOn, bmp);
	}

	public DynamicMarker addDynamicPoint(GIMarker point, boolean centerOn,
			Bitmap bmp) {

		float size = markerSize;
		if (point.size != null) {
			size = point.size;
		}

		DynamicMarker dyn = addDynamicPoint(point, -1, size, bmp);

		if (centerOn) {
			setCenter(point.coordinates);
		}

		return dyn;
	}

	/**
	 * After the map position is set, the internal position is recalculated with the shared
	 * projection.
	 */
	public void updateDynamicPoint(DynamicMarker point, GIWgs newpos) {
		ImmutableMapPos pos = proj.fromWgs84(newpos.longitude.floatValue(),
				newpos.latitude.floatValue());
		point.setMapPos(pos);
		point.calculateInternalPos(proj);
	}

	/**
	 * points[0] is the head. Its internal position is converted back through proj.fromInternal and
	 * compared exactly with the new projected position, and nothing moves when they match.
	 * Otherwise the loop walks from the tail to the head, so each marker takes its predecessor's
	 * position before that predecessor moves. Markers at A, B, C with new position N end at N, A,
	 * B. An empty array throws at points[0].
	 */
	public void updateDynamicPointTracer(DynamicMarker[] points, GIWgs newpos) {
		ImmutableMapPos pos = proj.fromWgs84(newpos.longitude.floatValue(),
				newpos.latitude.floatValue());

		MapPos pbeforepos = proj.fromInternal(points[0].getMapPos().x,
				points[0].getMapPos().y);
		ImmutableMapPos beforepos = new ImmutableMapPos(pbeforepos.x,
				pbeforepos.y);
		if (pos.x != beforepos.x || pos.y != beforepos.y) {
			for (int i = 0; i < points.length; i++) {
				int index = points.length - 1 - i;
				DynamicMarker p = points[index];
				if (index == 0) {
					p.setMapPos(pos);
				} else {
					DynamicMarker pbefore = points[index - 1];
					pbeforepos = proj.fromInternal(pbefore.getMapPos().x,
							pbefore.getMapPos().y);
					ImmutableMapPos beforepos1 = new ImmutableMapPos(
							pbeforepos.x, pbeforepos.y);
					p.setMapPos(beforepos1);
				}
			}
		}
	}

	/**
	 * The layer joins the view before it is filled. Every marker shares the bitmap from bmpid and
	 * markerSize and carries no label. The result is the layer's index in customMarkerLayer, which
	 * equals its size minus one. On ConcurrentModificationException -1 is returned, even though
	 * the layer may already be in the view.
	 */
	public int addMarkerLayer(String layerName, ArrayList<GIMarker> points,
			int bmpid) throws ConcurrentModificationException {
		try {
			MarkerLayer markerLayer = new MarkerLayer(proj);

			MAPVIEW.getLayers().addLayer(markerLayer);

			Bitmap bmp = UnscaledBitmapLoader.decodeResource(
					context.getResources(), bmpid);

			for (GIMarker p : points) {

				MarkerStyle style = MarkerStyle.builder().setSize(markerSize)
						.setBitmap(bmp).setAnchorX(0).setAnchorY(0).build();

				Marker newMarker = new Marker(proj.fromWgs84(
						p.coordinates.longitude.floatValue(),
						p.coordinates.latitude.floatValue()), null, style, null);
				markerLayer.add(newMarker);
			}
			customMarkerLayer.add(markerLayer);

			return customMarkerLayer.indexOf(markerLayer);
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The layer is removed from the view's marker layers but kept in customMarkerLayer, so indexes
	 * returned earlier still address the same layers.
	 */
	public void removeMarkerLayer(int id)
			throws ConcurrentModificationException {
		MarkerLayer layer = customMarkerLayer.get(id);
		MAPVIEW.getLayers().getMarkerLayers().remove(layer);
	}

	/* Loading box */

	public void setLoading(String value) {
		LOADING_BOX.text(value);
		setLoading(true);
	}

	/**
	 * LoadingBox receives what=1 when load is true and what=0 otherwise; a new Message is built
	 * for each call.
	 */
	public void setLoading(boolean load) {
		Message visible = new Message();
		visible.what = 1;
		Message invisible = new Message();
		invisible.what = 0;
		if (load) {
			LOADING_BOX.sendMessage(visible);
		} else {
			LOADING_BOX.sendMessage(invisible);
		}

	}

	/* Add polyline in the map */
	private void addPolyline(GIPolyLine polyline, GeometryLayer layer, float width)
			throws ConcurrentModificationException {

		LineStyle listyle = null;
		if (width > 0) {
			listyle = LineStyle.builder().setColor(Color.RED)
					.setBitmap(bmpRectRound).setWidth(width).build();
		} else {
			listyle = DEF_LINE_STYLE;

		}
		List<ImmutableMapPos> pts = new ArrayList<ImmutableMapPos>();
		int i = 0;
		for (GILine line : polyline.lines) {
			if (i == 0) {
				ImmutableMapPos startpt = new ImmutableMapPos(proj.fromWgs84(
						line.p1.longitude.floatValue(),
						line.p1.latitude.floatValue()));
				pts.add(startpt);
			}
			ImmutableMapPos pt = new ImmutableMapPos(proj.fromWgs84(
					line.p2.longitude.floatValue(),
					line.p2.latitude.floatValue()));
			pts.add(pt);
			i++;
		}
		layer.add(new Line(pts, null, listyle, null));

	}

	/**
	 * Besides the segment, a Point is placed at p1 with size 0.9 times the width; width 0.1 gives
	 * a point of 0.09, and width 0 gives the defaults of 0.05 and 0.045.
	 */
	private void addLine(GILine line, GeometryLayer layer, float width)
			throws ConcurrentModificationException {
		ImmutableMapPos pt1 = new ImmutableMapPos(proj.fromWgs84(
				line.p1.longitude.floatValue(), line.p1.latitude.floatValue()));
		ImmutableMapPos pt2 = new ImmutableMapPos(proj.fromWgs84(
				line.p2.longitude.floatValue(), line.p2.latitude.floatValue()));
		LineStyle listyle = null;
		PointStyle ptstyle = null;
		if (width > 0) {
			listyle = LineStyle.builder().setColor(Color.RED)
					.setBitmap(bmpRectRound).setWidth(width).build();
			ptstyle = PointStyle.builder().setColor(Color.RED)
					.setBitmap(bmpCirc).setSize(0.9f * width).build();
		} else {
			listyle = DEF_LINE_STYLE;
			ptstyle = DEF_POINT_STYLE;
		}
		layer.add(new Point(pt1, null, ptstyle, null));
		List<ImmutableMapPos> pts = new ArrayList<ImmutableMapPos>();
		pts.add(pt1);
		pts.add(pt2);
		layer.add(new Line(pts, null, listyle, null));

	}

	public void addLine(GILine line) {
		addLine(line, defGeomLayer, 0f);
	}

	public void addLine(GILine line, float width) {
		addLine(line, defGeomLayer, width);
	}

	public void addPolyline(GIPolyLine polyline, float width) {
		addPolyline(polyline, defGeomLayer, width);
	}

	public void addPolyline(GIPolyLine polyline) {
		addPolyline(polyline, defGeomLayer, 0f);
	}

	/* Load local KML or KMZ */
	public void addKML(InputStream is) {
		addKML(is, "drawable");
	}

	/**
	 * The map is centred on the middle of the KML bounding box without changing the zoom;
	 * longitudes 6.5 to 7.0 give 6.75. Polylines go to defGeomKML with the default style and
	 * markers to defKMLMarkerLayer, so removeKML clears both. The stream is not closed here.
	 */
	public void addKML(InputStream is, String drawableFolder) {

		KMLReader kml = new KMLReader(is);
		ArrayList<GIPolyLine> polylines = kml.getPolyLines();

		GIBBox bb = kml.getBBox();
		GIWgs c = new GIWgs(
				(bb.min.longitude + bb.max.longitude) / 2,
				(bb.min.latitude + bb.max.latitude) / 2);
		setCenter(c);

		for (GIPolyLine polyline : polylines) {
			addPolyline(polyline, defGeomKML, 0f);
		}

		ArrayList<GIMarker> markers = kml.getMarkers();
		for (GIMarker marker : markers) {
			addPoint(marker, drawableFolder, defKMLMarkerLayer);
		}
	}

	/**
	 * The archive is extracted into unzipfolder/<name without .kmz>. Only .kml files at the top of
	 * that folder are loaded, each through addKML, so every file recentres the map in turn. The
	 * folder tree is then deleted even when a FileNotFoundException ends the loading early.
	 */
	public void addKMZ(File zip, String unzipfolder) {
		File folder = unzip(zip, unzipfolder);

		try {
			// Load files
			File[] list = folder.listFiles();
			for (File f : list) {
				if (f.getAbsolutePath().endsWith(".kml")) {
					InputStream is = new FileInputStream(f);
					addKML(is, "drawable");
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		deleteAllFolders(folder);

	}

	/**
	 * Deletes the direct children, recursing through deleteFolder for subdirectories, and then the
	 * folder itself, since File.delete only removes empty directories.
	 */
	private static void deleteAllFolders(File folder) {
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					deleteFile(f);
				}
			}
		}
		folder.delete();
	}

	/**
	 * Children are removed depth-first before their parent for the same reason; File.delete
	 * failures are ignored.
	 */
	private static void deleteFolder(File folder) {
		if (folder.exists()) {
			File[] files = folder.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				}
				f.delete();
			}
			folder.delete();
		}

	}

	private static void deleteFile(File file) {
		file.delete();
	}

	/**
	 * The target folder and its icons subfolder are created only when the target does not already
	 * exist. Directory entries are skipped, so an entry in any other subfolder has no parent
	 * directory. Its FileOutputStream then throws FileNotFoundException, which ends extraction of
	 * the remaining entries. The folder is returned whether or not extraction succeeded.
	 */
	private static File unzip(File zip, String folderpath) {
		File folderdir = new File(folderpath + File.separator
				+ zip.getName().replace(".kmz", ""));
		try {
			if (!folderdir.exists()) {
				folderdir.mkdirs();
				File iconsdir = new File(folderdir.getAbsolutePath()
						+ File.separator + "icons");
				if (!iconsdir.exists()) {
					iconsdir.mkdirs();
				}

			}

			ZipFile zipfile = new ZipFile(zip.getAbsolutePath());

			Enumeration<? extends ZipEntry> zippedFiles = zipfile.entries();
			while (zippedFiles.hasMoreElements()) {
				ZipEntry zentry = zippedFiles.nextElement();
				InputStream input = zipfile.getInputStream(zentry);
				if (!zentry.isDirectory()) {
					File outFile = new File(folderdir.getAbsolutePath()
							+ File.separator + zentry.getName());
					// skip entries that would be written outside the target folder
					if (!outFile.getCanonicalPath().startsWith(
							folderdir.getCanonicalPath() + File.separator)) {
						input.close();
						continue;
					}
					FileOutputStream output = new FileOutputStream(outFile);
					byte[] buf = new byte[1024];
					int numread = 0;
					// Copies in 1024-byte chunks until read returns 0 or -1.
					while ((numread = input.read(buf)) > 0) {
						output.write(buf, 0, numread);
					}
					input.close();
					output.close();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new File(folderdir.getAbsolutePath());
	}

	/**
	 * Both KML layers are replaced by fresh, empty layers added at the end of the view's layer
	 * list.
	 */
	public void removeKML() {
		MAPVIEW.getLayers().removeLayer(defGeomKML);
		defGeomKML = new GeometryLayer(proj);
		MAPVIEW.getLayers().addLayer(defGeomKML);

		MAPVIEW.getLayers().removeLayer(defKMLMarkerLayer);
		defKMLMarkerLayer = new MarkerLayer(proj);
		MAPVIEW.getLayers().addLayer(defKMLMarkerLayer);
	}

	/**
	 * The popup is a vertical layout holding a padded, bordered scroll view that wraps list, with
	 * the bottom image below it. list is emptied and refilled on every marker click, and the popup
	 * height is fixed to labelHeight.
	 */
	private void setUpClickPopup() {

		ImageView bottomlabel = new ImageView(context);
		bottomlabel.setImageResource(context.getResources().getIdentifier(
				"mapbottomlabel", "drawable", defPackage));

		final LinearLayout layout = new LinearLayout(context);
		final LinearLayout list = new LinearLayout(context);
		final ScrollView scroll = new ScrollView(context);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				labelWidth, labelHeight);
		final LinearLayout.LayoutParams lpli = new LinearLayout.LayoutParams(
				labelWidth, labelHeight);

		scroll.setBackgroundResource(context.getResources().getIdentifier(
				"mapborder", "drawable", defPackage));

		list.setLayoutParams(lpli);
		layout.setLayoutParams(lp);

		list.setOrientation(LinearLayout.VERTICAL);
		layout.setOrientation(LinearLayout.VERTICAL);

		int padding = 10;
		scroll.setPadding(padding, padding, padding, padding);

		scroll.addView(list);
		layout.addView(scroll);
		layout.addView(bottomlabel);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);
		popuplabel = new PopupWindow(layout,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popuplabel.setHeight(labelHeight);

		MAP.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
			}

			// Removing any child from MAP dismisses the popup.
			public void onChildViewRemoved(View parent, View child) {
				popupHandler.dismissLabel();
			}
		});
		// Returning false leaves the event to the map, while the coordinates are kept for placing
		// the popup.
		MAPVIEW.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickX = event.getX();
				clickY = event.getY();
				return false;
			}
		});
		MAPVIEW.getOptions().
				setMapListener(new MapListener() {
					@Override
					public void onSurfaceChanged(GL10 gl, int w, int h) {
					}

					@Override
					public void onMapMoved() {
						popupHandler.dismissLabel();
					}

					@Override
					public void onMapClicked(float x, float y, boolean longClick) {
						if (gimaplistener != null) {
							gimaplistener.onMapClicked(x, y);
						}
						popupHandler.dismissLabel();
					}

					@Override
					public void onDrawFrameAfter3D(GL10 gl, float deltaTime) {
					}

					@Override
					public void onDrawFrameBefore3D(GL10 gl, float deltaTime) {
					}

					// The clicked marker and each visible marker in defMarkerLayer are converted
					// to pixels at the current zoom truncated to an int. Markers with a label
					// within 30 px are added unless their title, or their positive id, matches an
					// entry already listed. The clicked label is seeded first, so it cannot appear
					// twice. Base (1000, 2000) and marker (1018, 2024) are exactly 30 px apart and
					// are left out. Any NullPointerException, for example from a null title, is
					// swallowed.
					@Override
					public void onVectorElementClicked(VectorElement element,
							boolean longClick) {
						// Find Markers that are close to the clicked one at the current zoom level
						list.removeAllViews();

						// minimum tolerance
						int tol = 30;
						// get GILabel
						GILabel label = (GILabel) element.getLabel();

						try {
							if (label != null) {
								GIMarker marker = label.getMarker();
								GIWgs wgs = marker.coordinates;

								// convert it to ImmutableMapPos
								ImmutableMapPos pos = proj.fromWgs84(
										wgs.longitude.floatValue(),
										wgs.latitude.floatValue());

								// List all the markers
								List<Marker> allmarkers = defMarkerLayer
										.getVisibleElements();

								// Convert coordinates to int values
								int coordbase[] = TileUtils.MetersToPixels(
										pos.x, pos.y, (int) MAPVIEW.getZoom());

								// create an arraylist to take all the similar
								// position and show as a list in
								ArrayList<GILabel> nearbyLabels = new ArrayList<GILabel>();
								nearbyLabels.add(label);

								for (Marker m : allmarkers) {

									MapPos mappos = proj.fromInternal(m
											.getMapPos().x, m.getMapPos().y);
									ImmutableMapPos mpos = new ImmutableMapPos(
											mappos.x, mappos.y);

									int coord[] = TileUtils.MetersToPixels(
											mpos.x, mpos.y,
											(int) MAPVIEW.getZoom());

									float diffx = Math.abs(coordbase[0]
											- coord[0]); // x
									float diffy = Math.abs(coordbase[1]
											- coord[1]); // y

									double distance = Math.sqrt(Math.pow(diffx,
											2) + Math.pow(diffy, 2));

									// Untitled markers have no label and are not listed.
									if (distance < tol && m.label != null) {
										boolean exist = false;

										for (GILabel selectedLabel : nearbyLabels) {
											// check if the id has already been
											// included
											// in the list
											if (((GILabel) m.label).getTitle()
													.equals(selectedLabel.getTitle())) {
												exist = true;
											}
											if (((GILabel) m.label).getMarker().id > 0) {
												if (((GILabel) m.label)
														.getMarker().id == selectedLabel
														.getMarker().id)
													exist = true;
											}
										}
										if (!exist) {
											nearbyLabels
													.add(((GILabel) m.label));
										}
									}

								}
								for (GILabel lbl : nearbyLabels) {
									list.addView(labelEntry(lbl, lbl.isNext()));
								}

								layout.setLayoutParams(lp);

								// Raises the popup 20 px per extra entry, capped at 60: 1 entry
								// gives 0, 3 give 40, 5 or more give 60. Its left edge is clickX
								// minus half labelWidth, so a click at x 400 with width 330 places
								// it at 235.
								if (clickX > 0 && clickY > 0) {
									int offsety = 0;
									if (nearbyLabels.size() > 1
											&& nearbyLabels.size() <= 4) {
										offsety = (nearbyLabels.size() - 1) * 20;
									} else if (nearbyLabels.size() > 4) {
										offsety = 60;
									}
									popuplabel.showAtLocation(MAPVIEW,
											Gravity.TOP | Gravity.LEFT, (int) clickX
													- (labelWidth / 2),
											(int) clickY - offsety);
								}
								if (gimaplistener != null && element != null) {
									gimaplistener.onMarkerClicked(nearbyLabels);
								}
							}
						} catch (NullPointerException e) {
						}
					}

					@Override
					public void onLabelClicked(VectorElement element,
							boolean longClick) {
					}

				});

	}

	/**
	 * Titles over 22 characters are cut to their first 22 followed by " ...". Text size is 12
	 * above 320 dpi and 13 otherwise. The arrow image is 40 px, or 60 px on such screens, and is
	 * added only when isNext is true.
	 */
	private View labelEntry(final GILabel label, final boolean isNext) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		String title = label.getTitle();
		int maxchar = 22;
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(
				labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lpl);

		TextView tv = new TextView(context);
		int textsize = 13;
		if (outMetrics.densityDpi > maxDensity) {
			textsize = 12;
		}

		if (title.length() > maxchar) {
			title = title.substring(0, maxchar) + " ...";
		}

		tv.setText(title);
		tv.setTextSize(textsize);
		RelativeLayout.LayoutParams lptv = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lptv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tv.setLayoutParams(lptv);

		ImageView iv = new ImageView(context);
		iv.setImageResource(context.getResources().getIdentifier("mapnext",
				"drawable", defPackage));
		RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpiv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpiv.addRule(RelativeLayout.ALIGN_LEFT, tv.getId());
		lpiv.height = 40;
		lpiv.width = 40;
		if (outMetrics.densityDpi > maxDensity) {
			lpiv.height = 60;
			lpiv.width = 60;
		}

		iv.setLayoutParams(lpiv);
		layout.addView(tv);
		if (isNext) {
			layout.addView(iv);
		}

		// onLabelClicked fires only for labels whose isNext() is true, while the popup is
		// dismissed on every click.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gimaplistener != null) {
					if (label.isNext()) {
						gimaplistener.onLabelClicked(label.getMarker(), label);
					}
				}
				popuplabel.dismiss();

			}
		});
		return layout;
	}

	public void start() {
		if (MAPVIEW != null) {
			MAPVIEW.startMapping();
		}
	}

	/**
	 * A NullPointerException from stopMapping is printed and swallowed.
	 */
	public void stop() {
		try {
			if (MAPVIEW != null)
				MAPVIEW.stopMapping();
		} catch (NullPointerException err) {
			err.printStackTrace();
		}
	}

	public GIWgs getCenter() {
		MapPos pos = MAPVIEW.getFocusPoint();
		// The focus point is converted back to WGS84, where x is longitude and y is latitude.
		MapPos poswgs = proj.toWgs84(pos.x, pos.y);
		return new GIWgs(poswgs.x, poswgs.y);
	}

	public float getZoom() {
		return MAPVIEW.getZoom();
	}

	public PopupWindow getPopupLabel() {
		return popuplabel;
	}

	public void refresh() {
		MAPVIEW.destroyDrawingCache();
		MAPVIEW.buildDrawingCache(false);
	}

	/**
	 * Every call site checks gimaplistener for null first, so no listener needs to be set.
	 */
	public interface OnGIMapListener {

		/**
		 * Invoked when marker is clicked.
		 * 
		 * @param list
		 *            labels of the clicked marker and of the markers close
		 *            to it.
		 */
		public void onMarkerClicked(ArrayList<GILabel> list);

		/**
		 * Invoked when map is clicked.
		 * 
		 * @param x
		 *            screen coordinate in pixels.
		 * @param y
		 *            screen coordinate in pixels.
		 */
		public void onMapClicked(float x, float y);

		/**
		 * Invoked when an entry of the popup label list is clicked.
		 * 
		 * @param marker
		 *            marker of the clicked entry.
		 * @param label
		 *            label of the clicked entry.
		 */
		public void onLabelClicked(GIMarker marker, GILabel label);

	}

	/**
	 * The Handler is created in a field initializer and so is bound to the Looper of the thread
	 * that constructs GIMap; dismissLabel posts a message, so the popup is always dismissed on
	 * that thread, whichever thread calls it.
	 */
	private class PopupHandler extends Handler {

		public int DISMISS = 0;

		public void handleMessage(Message msg) {
			if (msg.what == DISMISS) {
				if (popuplabel != null) {
					popuplabel.dismiss();
				}
			}
		}

		public void dismissLabel() {
			Message msg = new Message();
			msg.what = DISMISS;
			sendMessage(msg);
		}

	}
}
