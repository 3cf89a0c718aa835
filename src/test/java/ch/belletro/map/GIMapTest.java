/*
 * Covers the GIMap calls that the app's pages do not make: marker layers, points, lines, KML
 * streams, dynamic points, the loading box and GPS tracking. The map is placed in a live activity
 * with fine location granted. Its centre and zoom are set first, so the elements added later lie
 * in view. The engine shows added elements asynchronously, so the test counts the visible elements
 * of each layer by type and waits on that count with AppRunner.until. Dialog and GPS effects reach
 * the main looper only after AppRunner.idle. Positions are compared in degrees through getCenter,
 * or in the engine's internal coordinates for dynamic markers.
 */
package ch.belletro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.arlysere.R;
import ch.belletro.object.GILine;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIPolyLine;
import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;
import com.renvinor.projections.EPSG3857;
import com.renvinor.style.MarkerStyle;
import com.renvinor.vectorlayers.VectorLayer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** GIMap's calls that the pages do not make: marker layers, lines, KML streams, dynamic points, loading box, GPS tracking. */
@RunWith(AppRunner.class)
public class GIMapTest {

	/**
	 * Counts the visible elements of one type. A layer with no visible list yet counts as 0, and
	 * the loop walks a copy, so a list changed during counting is not iterated directly.
	 */
	private static int count(VectorLayer<?> layer, Class<?> type) {
		int n = 0;
		if (layer.getVisibleElements() != null)
			for (VectorElement e : new ArrayList<VectorElement>(layer.getVisibleElements()))
				if (type.isInstance(e)) n++;
		return n;
	}

	private static void assertCenter(GIMap map, double lon, double lat) {
		assertEquals(lon, map.getCenter().longitude, 1e-4);
		assertEquals(lat, map.getCenter().latitude, 1e-4);
	}

	@Test
	public void markerLayersLinesKmlDynamicPointsLoadingBoxAndGpsTracking() throws Exception {
		Activity act = Robolectric.setupActivity(Activity.class);
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GIMap map = new GIMap(act);
		act.setContentView(map.view());
		Layers layers = ((MapView) map.view().getChildAt(0)).getLayers();
		map.setZoom(12);
		map.setCenter(new GIWgs(6.40, 45.70));

		// The count taken before adding gives the index of the new layer, and afterwards shows
		// that removal restored the list.
		int markerLayers = layers.getMarkerLayers().size();
		int stops = map.addMarkerLayer("stops", new ArrayList<GIMarker>(Arrays.asList(new GIMarker(new GIWgs(6.39, 45.69)),
				new GIMarker(new GIWgs(6.41, 45.71)))), R.drawable.halte);
		VectorLayer<?> added = layers.getMarkerLayers().get(markerLayers);
		AppRunner.until("the stops", () -> count(added, com.renvinor.geometry.Marker.class) == 2);
		map.removeMarkerLayer(stops);
		assertEquals(markerLayers, layers.getMarkerLayers().size());
		// A marker's own size holds, for a point as for a dynamic point.
		GIMarker stop = new GIMarker("Halte", null, new GIWgs(6.40, 45.70), "halte", false), vehicle = new GIMarker(new GIWgs(6.41, 45.68));
		// Both markers get size 0.2, which appears in the engine as the texture width of their
		// marker style.
		stop.size = vehicle.size = 0.2f;
		map.addPoint(stop);
		// A single point goes to the first marker layer.
		VectorLayer<?> points = layers.getMarkerLayers().get(0);
		AppRunner.until("the stop", () -> count(points, com.renvinor.geometry.Marker.class) == 1);
		assertEquals(0.2f, ((MarkerStyle) points.getVisibleElements().get(0).getActiveStyle()).textureInfo.width, 0);

		GIWgs a = new GIWgs(6.38, 45.69), b = new GIWgs(6.40, 45.70), c = new GIWgs(6.42, 45.71);
		GIPolyLine route = new GIPolyLine();
		route.lines.add(new GILine(a, b));
		route.lines.add(new GILine(b, c));
		map.addPolyline(route);
		map.addLine(new GILine(a, c), 0.1f);
		VectorLayer<?> drawn = layers.getVectorLayers().get(0);
		AppRunner.until("the lines", () -> count(drawn, Line.class) == 2 && count(drawn, Point.class) == 1);

		// A KML track is drawn and the map centred on the middle of its box.
		map.addKML(new ByteArrayInputStream(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Tour"
				+ "</name><LineString><coordinates>6.30,45.60,0 6.50,45.80,0</coordinates></LineString></Placemark>"
				+ "</Document></kml>").getBytes("UTF-8")));
		// The track's box runs from 6.30 to 6.50 and from 45.60 to 45.80, so its middle is 6.40,
		// 45.70. The map is already centred there when addKML returns.
		assertCenter(map, 6.40, 45.70);
		// The KML track gets its own vector layer, the second one.
		VectorLayer<?> kml = layers.getVectorLayers().get(1);
		AppRunner.until("the KML track", () -> count(kml, Line.class) == 1);

		// With its last argument true, adding the dynamic point centres the map on the vehicle at
		// 6.41, 45.68.
		DynamicMarker bus = map.addDynamicPoint(vehicle, Color.RED, true);
		assertCenter(map, 6.41, 45.68);
		AppRunner.until("the bus", () -> bus.getActiveStyle() != null);
		assertEquals(0.2f, ((MarkerStyle) bus.getActiveStyle()).textureInfo.width, 0);
		map.updateDynamicPoint(bus, new GIWgs(6.43, 45.69));
		EPSG3857 proj = new EPSG3857();
		// The expected position goes from WGS84 to EPSG:3857 and then to the engine's internal
		// coordinates, the frame that getMapPos reports.
		ImmutableMapPos moved = proj.fromWgs84(6.43f, 45.69f), internal = proj.toInternal(moved.x, moved.y);
		assertEquals(internal.x, bus.getMapPos().x, 1e-2);
		assertEquals(internal.y, bus.getMapPos().y, 1e-2);

		map.setLoading("Chargement");
		AppRunner.idle(10);
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// setLoading(false) hides the same dialog that setLoading with a text showed.
		map.setLoading(false);
		AppRunner.idle(10);
		assertFalse(box.isShowing());

		// While tracking, each GPS position recentres the map; without, only the GPS marker moves.
		map.setGPSTrack(true);
		map.setGPSPosition(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(6.45);
		fix.setLatitude(45.66);
		LocationManager gps = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).simulateLocation(fix);
		AppRunner.idle(10);
		assertCenter(map, 6.45, 45.66);
		map.setGPSTrack(false);
		fix.setLongitude(6.46);
		shadowOf(gps).simulateLocation(fix);
		AppRunner.idle(10);
		// With tracking off, a fix at 6.46 leaves the centre at 6.45.
		assertCenter(map, 6.45, 45.66);
	}
}
