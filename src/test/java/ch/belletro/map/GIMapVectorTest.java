package ch.belletro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.object.GILabel;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.EPSG3857;
import com.renvinor.render.MapRenderer;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIMapVectorTest {
	private final EPSG3857 proj = new EPSG3857();
	private GIMap map;
	private MapView view;
	private final List<float[]> mapClicks = new ArrayList<float[]>();
	private final List<ArrayList<GILabel>> markerClicks = new ArrayList<ArrayList<GILabel>>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new GIMap(activity);
		activity.setContentView(map.view());
		view = (MapView) map.view().getChildAt(0);
		map.setOnGIMapListener(new GIMap.OnGIMapListener() {
			public void onMarkerClicked(ArrayList<GILabel> list) {
				markerClicks.add(list);
			}

			public void onMapClicked(float x, float y) {
				mapClicks.add(new float[] { x, y });
			}

			public void onLabelClicked(GIMarker marker, GILabel label) {
			}
		});
	}

	/** A touch event on the view; xy holds each pointer's x and y. */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Waits, running the main looper, until the map listener has had the given number of clicks. */
	private void clicks(int expected) throws InterruptedException {
		for (int i = 0; i < 50 && mapClicks.size() < expected; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, mapClicks.size());
	}

	/** A tap and a long press reach the map listener; one finger pans, two pinch and turn; a double tap zooms in. */
	@Test
	public void touchGesturesMoveTheCameraAndClicksReachTheListener() throws InterruptedException {
		map.setZoom(15);
		MapRenderer renderer = view.getComponents().mapRenderers.getMapRenderer();
		// The click thread waits 400 ms for a second tap, and calls a press held that long a long click.
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		touch(MotionEvent.ACTION_UP, 100, 150);
		clicks(1);
		assertEquals(150, mapClicks.get(0)[1], 0.5f);
		// Held, the press reaches the listener before the finger lifts.
		touch(MotionEvent.ACTION_DOWN, 120, 250);
		clicks(2);
		touch(MotionEvent.ACTION_UP, 120, 250);
		assertEquals(250, mapClicks.get(1)[1], 0.5f);

		// A finger that moves 12 px drags; the map point under it follows it.
		MapPos grabbed = renderer.screenToMap(160, 215, 0);
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		touch(MotionEvent.ACTION_MOVE, 160, 215);
		Thread.sleep(200);
		touch(MotionEvent.ACTION_MOVE, 220, 300);
		touch(MotionEvent.ACTION_UP, 220, 300);
		MapPos now = renderer.worldToScreen(grabbed.x, grabbed.y, 0);
		assertEquals(220, now.x, 1);
		assertEquals(300, now.y, 1);

		// A second finger 100 ms on starts a two-finger gesture: apart, they zoom; turned, they turn the map.
		touch(MotionEvent.ACTION_DOWN, 110, 200);
		Thread.sleep(150);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 200, 210, 200);
		Thread.sleep(200);
		touch(MotionEvent.ACTION_MOVE, 98, 200, 222, 200);
		touch(MotionEvent.ACTION_MOVE, 48, 200, 272, 200);
		assertEquals(15 + Math.log(224 / 124.0) / Math.log(2), view.getZoom(), 1e-2);
		assertEquals(0, view.getRotation(), 1e-2);
		// Turned a quarter clockwise: the map's north now points right.
		touch(MotionEvent.ACTION_MOVE, 48, 200, 48, 424);
		assertEquals(90, view.getRotation(), 1e-2);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 48, 200, 48, 424);
		touch(MotionEvent.ACTION_UP, 48, 200);

		// A second finger on during a drag: both moved up together tilt the map.
		touch(MotionEvent.ACTION_DOWN, 160, 300);
		touch(MotionEvent.ACTION_MOVE, 160, 315);
		Thread.sleep(200);
		touch(MotionEvent.ACTION_MOVE, 160, 330);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 330, 400, 330);
		touch(MotionEvent.ACTION_MOVE, 160, 324, 400, 324);
		touch(MotionEvent.ACTION_MOVE, 160, 290, 400, 290);
		touch(MotionEvent.ACTION_MOVE, 160, 230, 400, 230);
		assertEquals(90 - Math.toDegrees(60 * 0.0034906585), view.getTilt(), 0.1);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 230, 400, 230);
		touch(MotionEvent.ACTION_UP, 160, 230);

		float zoom = view.getZoom();
		view.getOptions().setDoubleClickZoomIn(true);
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		touch(MotionEvent.ACTION_UP, 160, 200);
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		touch(MotionEvent.ACTION_UP, 160, 200);
		for (int i = 0; i < 50 && view.getZoom() == zoom; i++)
			Thread.sleep(100);
		assertEquals(zoom + 1, view.getZoom(), 1e-3);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, mapClicks.size());
	}

	/** A marker click lists each titled marker near it once, whatever its title; an untitled one is left out. */
	@Test
	public void aMarkerClickListsTheTitledMarkersNearIt() {
		GIWgs lake = new GIWgs(6.60, 46.50);
		map.setCenter(lake);
		map.addPoint(new GIMarker("Lac (Bleu)", null, lake, null, false));
		map.addPoint(new GIMarker(lake));
		MarkerLayer markers = view.getLayers().getMarkerLayers().get(0);
		AppRunner.until("the markers", () -> markers.getVisibleElements() != null && markers.getVisibleElements().size() == 2);
		for (Marker m : new ArrayList<Marker>(markers.getVisibleElements()))
			if (m.label != null) view.getOptions().getMapListener().onVectorElementClicked(m, false);
		assertEquals(1, markerClicks.size());
		assertEquals(1, markerClicks.get(0).size());
	}

	/** The tracer's markers shift one place for a new position, and stay for a repeated one. */
	@Test
	public void tracerShiftsOnNewPosition() {
		GIWgs p0 = new GIWgs(6.60, 46.50), p1 = new GIWgs(6.61, 46.51), p2 = new GIWgs(6.62, 46.52);
		DynamicMarker[] tracer = map.addDynamicPointTracer(new GIMarker("Bus 1", null, p0, null, false), Color.BLUE,
				false, 3);
		map.updateDynamicPointTracer(tracer, p1);
		map.updateDynamicPointTracer(tracer, p2);
		assertAt(p2, tracer[0]);
		assertAt(p1, tracer[1]);
		assertAt(p0, tracer[2]);

		ImmutableMapPos head = tracer[0].getMapPos(), second = tracer[1].getMapPos();
		map.updateDynamicPointTracer(tracer, p2);
		assertSame(head, tracer[0].getMapPos());
		assertSame(second, tracer[1].getMapPos());
	}

	private void assertAt(GIWgs wgs, DynamicMarker marker) {
		ImmutableMapPos p = proj.fromWgs84(wgs.longitude.floatValue(), wgs.latitude.floatValue());
		ImmutableMapPos internal = proj.toInternal(p.x, p.y);
		assertEquals(internal.x, marker.getMapPos().x, 1e-2);
		assertEquals(internal.y, marker.getMapPos().y, 1e-2);
	}
}
