/*
 * Checks the camera, layers and tile cache of GIMap through both GIMap's own calls and the
 * engine's MapView. That view is the first child of GIMap.view(), and setUp builds a fresh map and
 * view for each test. Zoom stays between 7 and 18 and tilt stays at 30 or above, whichever side
 * changes them. Turning the compass off, or making the map not rotatable, holds the rotation at 0.
 * The tile cache persists to the "mapcache" database only while it is enabled.
 */
package ch.belletro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.rasterlayers.TMSMapLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's camera, layers and tile cache as GIMap builds and drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class GIMapCameraTest {
	private Activity activity;
	private GIMap map;
	private MapView view;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new GIMap(activity);
		view = (MapView) map.view().getChildAt(0);
	}

	/**
	 * Coordinates are compared within 1e-4 degrees, so small losses from projecting back and forth
	 * do not count.
	 */
	private static void assertWgs(GIWgs expected, GIWgs actual) {
		assertEquals(expected.longitude, actual.longitude, 1e-4);
		assertEquals(expected.latitude, actual.latitude, 1e-4);
	}

	@Test
	public void centreAndZoomComeBackAndZoomClamps() {
		assertWgs(GIMap.GI_EPALINGES, map.getCenter());
		// A new map starts at GI_EPALINGES, zoom 15.
		assertEquals(15, map.getZoom(), 1e-4);

		map.setCenter(GIMap.GI_SIERRE);
		map.setZoom(12.5f);
		assertWgs(GIMap.GI_SIERRE, map.getCenter());
		assertEquals(12.5f, map.getZoom(), 1e-4);

		// Out-of-range zooms clamp to the nearest limit: 20 becomes 18, and 3 becomes 7.
		map.setZoom(20);
		assertEquals(18, map.getZoom(), 1e-4);
		map.setZoom(3);
		assertEquals(7, map.getZoom(), 1e-4);
		// The engine keeps to the constraints GIMap set, whoever zooms
		view.zoom(-2);
		assertEquals(7, view.getZoom(), 1e-4);
		view.zoomIn();
		assertEquals(8, view.getZoom(), 1e-4);
	}

	@Test
	public void rotationAndTiltMoveTheEye() {
		MapPos focus = view.getFocusPoint();
		MapPos eye = view.getCameraPos();
		assertEquals(focus.x, eye.x, 1);
		assertEquals(focus.y, eye.y, 1);

		// An absolute tilt of 10 is raised to the minimum of 30. The relative tilt(15) then gives
		// 45.
		view.setTilt(10);
		assertEquals(30, view.getTilt(), 1e-4);
		view.tilt(15);
		assertEquals(45, view.getTilt(), 1e-4);
		// Looking north, the eye stands south of the focus point
		eye = view.getCameraPos();
		// At 45° tilt, the eye lies more than 100 map units south of the focus point and on the
		// same x.
		assertTrue(eye.y < focus.y - 100);
		assertEquals(focus.x, eye.x, 1);

		view.setRotation(90);
		// rotate is relative: 90 − 45 = 45.
		view.rotate(-45);
		assertEquals(45, view.getRotation(), 1e-4);
		// Turning the compass off resets the rotation to 0.
		map.setCompass(false);
		assertEquals(0, view.getRotation(), 1e-4);
		// With rotation not allowed, setRotation(30) is ignored and the centre does not move.
		view.getConstraints().setRotatable(false);
		view.setRotation(30);
		assertEquals(0, view.getRotation(), 1e-4);
		assertWgs(GIMap.GI_EPALINGES, map.getCenter());
	}

	@Test
	public void layersAndPersistentCache() {
		Components components = view.getComponents();
		TMSMapLayer overlay = map.addOPRLayer("1");
		assertTrue(components.layers.getRasterLayers().contains(overlay));
		assertEquals(5, overlay.getId());
		map.removeLayer(overlay);
		assertFalse(components.layers.getRasterLayers().contains(overlay));

		map.setLayer(GIMap.LAYER_OSM);
		// The base layer set by setLayer is the first raster layer, under any overlay.
		assertSame(components.layers.getBaseLayer(), components.layers.getRasterLayers().get(0));
		assertEquals(GIMap.LAYER_OSM, ((TMSMapLayer) components.layers.getBaseLayer()).getId());

		map.enableCache();
		map.setLayer(GIMap.LAYER_STREET);
		// With the cache on, choosing a layer creates the "mapcache" database file.
		assertTrue(activity.getDatabasePath("mapcache").exists());
		components.persistentCache.put(7, new byte[] { 1 });
		assertEquals(1, components.persistentCache.get(7)[0]);

		map.disableCache();
		// Once the cache is off, put stores nothing and get returns null.
		components.persistentCache.put(7, new byte[] { 1 });
		assertNull(components.persistentCache.get(7));
		map.stop();
	}
}
