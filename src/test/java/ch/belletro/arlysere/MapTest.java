/*
 * Starts Main under AppRunner and drives the Map page as a user would. A marker tap lists the
 * nearby trails, and choosing one zooms in, marks the trail and draws its track. The tool buttons
 * hide the banner and buttons, centre on a simulated GPS fix and turn the map with a simulated
 * orientation sensor. The layer tab adds and removes a project raster layer, and the tracer's
 * vehicles move only while the map page shows. State is read through GeoTrails' statics, and
 * background work is awaited with AppRunner.until.
 */
package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.object.GILabel;

import com.renvinor.MapView;
import com.renvinor.components.MapPos;
import com.renvinor.components.TileDrawData;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The Map page: trail markers, the map tools, the project layers and the live tracer, against the stand-in server. */
@RunWith(AppRunner.class)
public class MapTest {

	/** Opens the Map tab; its page holds GIMap's view, whose first child is the MapView. */
	private static MapView mapPage(Main main) {
		main.findViewById(R.id.btnMapDefault).performClick();
		return (MapView) ((ViewGroup) GeoTrails.LAYOUT.getChildAt(0)).getChildAt(0);
	}

	private static void assertCenter(MapView map, double lon, double lat) {
		// The focus point is in EPSG3857 metres; toWgs84 gives longitude in x and latitude in y,
		// compared to 1e-4 degree, about 11 m of latitude.
		MapPos focus = map.getFocusPoint(), wgs = new EPSG3857().toWgs84(focus.x, focus.y);
		assertEquals(lon, wgs.x, 1e-4);
		assertEquals(lat, wgs.y, 1e-4);
	}

	private static List<VectorElement> visible(VectorLayer<?> layer) {
		List<VectorElement> list = new ArrayList<VectorElement>();
		// A layer with no visible set reports null; an empty list is returned instead, so a size
		// check inside AppRunner.until just stays false.
		if (layer.getVisibleElements() != null) list.addAll(layer.getVisibleElements());
		return list;
	}

	private static List<String> positions(MarkerLayer layer) {
		// Each marker becomes an "x y" string of its projected position, in the layer's order, so
		// equals on two such lists sees any moved marker or any change of order or count.
		List<String> list = new ArrayList<String>();
		for (VectorElement m : visible(layer))
			list.add(((Marker) m).getMapPos().x + " " + ((Marker) m).getMapPos().y);
		return list;
	}

	@Test
	public void aMarkerClickListsTheTrailsNearbyAndChoosingOneDrawsItsTrack() {
		Main main = AppRunner.start().get();
		AppRunner.until("KMZ archive", () -> !Downloads.inProgressKMZ);
		GeoTrails.setMapZoom(9);
		MapView map = mapPage(main);
		MarkerLayer trails = map.getLayers().getMarkerLayers().get(0);
		AppRunner.until("a marker per trail", () -> visible(trails).size() == GeoTrails.TRAILS.size());

		Marker fort = null;
		for (VectorElement m : visible(trails))
			if (((GILabel) m.getLabel()).getTitle().equals("Fort du Mont")) fort = (Marker) m;
		// worldToScreen turns the marker's projected position into view pixels, so the touch lands
		// on the marker whatever the zoom and centre.
		MapPos at = map.getComponents().mapRenderers.getMapRenderer().worldToScreen(fort.getMapPos().x, fort.getMapPos().y, 0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same pixel 50 ms apart, sharing one down time, make a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		PopupWindow popup = GeoTrails.Map.getPopupLabel();
		AppRunner.until("the label popup", popup::isShowing);

		// Conflans starts 1 km from the fort, so at this zoom its marker is listed too.
		ViewGroup entries = (ViewGroup) ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0);
		// Titles go into a set, so exactly two distinct titles are expected; the Conflans title
		// shows cut short and ended with " ...".
		HashSet<String> titles = new HashSet<String>();
		View entry = null;
		for (int i = 0; i < entries.getChildCount(); i++) {
			String title = ((TextView) ((ViewGroup) entries.getChildAt(i)).getChildAt(0)).getText().toString();
			titles.add(title);
			if (title.equals("Fort du Mont")) entry = entries.getChildAt(i);
		}
		assertEquals(2, titles.size());
		assertTrue(titles.contains("Cité médiévale de Conf ..."));
		entry.performClick();

		// Choosing the entry shows the details bar, sets zoom 14 and centres on the fort's start,
		// longitude 6.4018 and latitude 45.6731.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mapDetailsLayout).getVisibility());
		assertEquals(14f, map.getZoom(), 1e-3);
		assertCenter(map, 6.4018, 45.6731);
		// The chosen trail counts as marked once a DynamicMarker sits at exactly the fort's x and
		// y in any marker layer.
		MapPos trail = new MapPos(fort.getMapPos().x, fort.getMapPos().y);
		AppRunner.until("the trail marked", () -> {
			// A copy of the layer list is iterated, so layers the map adds while the condition
			// runs cannot disturb the loop.
			for (MarkerLayer layer : new ArrayList<MarkerLayer>(map.getLayers().getMarkerLayers()))
				for (VectorElement m : visible(layer))
					if (m instanceof DynamicMarker && ((Marker) m).getMapPos().x == trail.x && ((Marker) m).getMapPos().y == trail.y)
						return true;
			return false;
		});
		AppRunner.until("the trail's track", () -> {
			for (VectorLayer<?> layer : map.getLayers().getVectorLayers())
				for (VectorElement e : visible(layer))
					if (e instanceof Line) return true;
			return false;
		});
		main.findViewById(R.id.mapDetails).performClick();
		assertEquals(TabMenu.Details, GeoTrails.MENU);
		assertEquals("Fort du Mont", ((TextView) main.findViewById(R.id.detTitle)).getText().toString());
	}

	@Test
	public void toolsExpandTheMapCentreOnTheGpsAndTurnWithTheCompass() {
		// The activity is built but not started, so the orientation sensor is registered with the
		// shadow SensorManager before Main starts.
		ActivityController<Main> controller = AppRunner.build();
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		Main main = AppRunner.start(controller).get();
		MapView map = mapPage(main);

		ImageView expand = (ImageView) main.findViewById(R.id.mapExpend);
		expand.performClick();
		assertEquals(View.GONE, GeoTrails.Banner.view().getVisibility());
		assertEquals(View.GONE, GeoTrails.Buttons.view().getVisibility());
		assertEquals(R.drawable.map_option_retract, shadowOf(expand.getDrawable()).getCreatedFromResId());
		expand.performClick();
		assertEquals(View.VISIBLE, GeoTrails.Banner.view().getVisibility());
		assertEquals(View.VISIBLE, GeoTrails.Buttons.view().getVisibility());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(6.41);
		here.setLatitude(45.68);
		// The fix reaches the location listeners first; the position button then turns its icon on
		// and centres the map on 6.41, 45.68.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ImageView position = (ImageView) main.findViewById(R.id.mapPosition);
		position.performClick();
		assertEquals(R.drawable.map_option_position_on, shadowOf(position.getDrawable()).getCreatedFromResId());
		assertCenter(map, 6.41, 45.68);

		// The direction button listens to the orientation sensor: an azimuth of 90 gives a map
		// rotation of -90, and a second click removes every listener and turns the map back to 0.
		main.findViewById(R.id.mapDirection).performClick();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {90, 0, 0}).build());
		assertEquals(-90f, map.getRotation(), 1e-3);
		main.findViewById(R.id.mapDirection).performClick();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(0f, map.getRotation(), 1e-3);
	}

	@Test
	public void theLayerTabTogglesTheProjectLayersWhoseTilesAreFetchedAndCached() {
		Main main = AppRunner.start().get();
		MapView map = mapPage(main);
		// The open button shows the switcher's child 1, with one row per named project layer, here
		// two; close returns to child 0.
		ViewSwitcher tab = (ViewSwitcher) main.findViewById(R.id.swiTabLayer);
		assertEquals(View.VISIBLE, tab.getVisibility());
		main.findViewById(R.id.mapOpenTab).performClick();
		assertEquals(1, tab.getDisplayedChild());
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.mapLayers);
		assertEquals(2, rows.getChildCount());
		ViewGroup reseau = (ViewGroup) rows.getChildAt(0);
		assertEquals("Réseau de bus", ((TextView) reseau.getChildAt(1)).getText().toString());
		assertEquals(1, map.getLayers().getRasterLayers().size());

		// Clicking the row shows its third child and adds the layer as raster layer 1; the poll
		// ends once it has new visible tiles, each one found in the compressed memory cache.
		reseau.performClick();
		assertEquals(View.VISIBLE, reseau.getChildAt(2).getVisibility());
		RasterLayer layer = map.getLayers().getRasterLayers().get(1);
		AppRunner.until("the layer's tiles", () -> {
			List<TileDrawData> tiles = layer.getNewVisibleTiles();
			if (tiles == null || tiles.isEmpty()) return false;
			for (TileDrawData tile : tiles)
				if (map.getComponents().compressedMemoryCache.get(tile.tileId) == null) return false;
			return true;
		});
		reseau.performClick();
		assertEquals(View.INVISIBLE, reseau.getChildAt(2).getVisibility());
		assertEquals(1, map.getLayers().getRasterLayers().size());
		main.findViewById(R.id.mapCloseTab).performClick();
		assertEquals(0, tab.getDisplayedChild());
	}

	@Test
	public void theTracerShowsTheVehiclesAndMovesThemEveryTenSeconds() throws InterruptedException {
		Main main = AppRunner.start().get();
		GeoTrails.setMapZoom(9);
		MapView map = mapPage(main);
		MarkerLayer dynamic = map.getLayers().getMarkerLayers().get(2);
		// The page shows at once; the tracker is asked off the main thread.
		Thread.sleep(1000);
		// One second after the page opened nothing is shown yet; the full set is nine markers,
		// three for each of the three distinct titles.
		assertEquals(0, visible(dynamic).size());
		AppRunner.until("the vehicles' last positions", () -> visible(dynamic).size() == 3 * 3);
		HashSet<String> vehicles = new HashSet<String>();
		for (VectorElement m : visible(dynamic))
			vehicles.add(((GILabel) m.getLabel()).getTitle());
		assertEquals(3, vehicles.size());
		assertTrue(vehicles.contains("Navette Conflans"));
		List<String> before = positions(dynamic);
		AppRunner.until("a vehicle moved", () -> !positions(dynamic).equals(before));

		// Another page ends the polling (a fetch under way may still end); the map page starts it again.
		main.findViewById(R.id.btnListDefault).performClick();
		// This first wait lets a fetch already under way land; the snapshot taken after it must
		// then hold through 100 waits of 300 ms, thirty seconds or three tracer periods.
		AppRunner.idle(10000);
		List<String> left = positions(dynamic);
		for (int i = 0; i < 100; i++)
			AppRunner.idle(300);
		assertEquals(left, positions(dynamic));
		// mapPage clicks the map tab again, and the vehicles must fill and move on that map's
		// layer 2, so polling has restarted.
		MarkerLayer again = mapPage(main).getLayers().getMarkerLayers().get(2);
		AppRunner.until("the vehicles on the new map", () -> visible(again).size() == 3 * 3);
		List<String> shown = positions(again);
		AppRunner.until("a vehicle moved on the new map", () -> !positions(again).equals(shown));
	}
}
