package ch.belletro.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ch.belletro.object.GILabel;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIWgs;

import com.renvinor.MapView;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.style.MarkerStyle;
import com.renvinor.vectorlayers.VectorLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIMapVectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final EPSG3857 proj = new EPSG3857();
    private GIMap map;
    private MapView view;
    private final List<ArrayList<GILabel>> markerClicks = new ArrayList<ArrayList<GILabel>>();
    private final List<float[]> mapClicks = new ArrayList<float[]>();
    private final List<GIMarker> labelClicks = new ArrayList<GIMarker>();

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
                labelClicks.add(marker);
            }
        });
    }

    /** The visible elements of the visible layers, once there are at least the expected number. */
    private List<VectorElement> visible(int expected) throws InterruptedException {
        List<VectorElement> all = new ArrayList<VectorElement>();
        for (int i = 0; i < 50 && all.size() < expected; i++) {
            Thread.sleep(100);
            all.clear();
            for (VectorLayer layer : view.getLayers().getVectorLayers()) {
                List<VectorElement> elements = layer.getVisibleElements();
                if (layer.isVisible() && elements != null) {
                    all.addAll(elements);
                }
            }
        }
        return all;
    }

    private MapPos screenOf(GIWgs wgs) {
        ImmutableMapPos p = proj.fromWgs84(wgs.longitude.floatValue(), wgs.latitude.floatValue());
        ImmutableMapPos internal = proj.toInternal(p.x, p.y);
        return view.getComponents().mapRenderers.getMapRenderer().screenToWorld(internal.x, internal.y, 0);
    }

    private void tap(float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the click thread waits 400 ms for a second tap
        int clicks = markerClicks.size() + mapClicks.size();
        for (int i = 0; i < 50 && markerClicks.size() + mapClicks.size() == clicks; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap on a trail marker lists it and its near neighbours; its entry leads on; a tap beside reaches the map. */
    @Test
    public void tapOnMarkerAndOnMap() throws InterruptedException {
        GIMarker col = new GIMarker(12, "Col du Pre", "", new GIWgs(6.40, 45.60), "pingreen", true);
        map.addPoint(col);
        map.addPoint(new GIMarker(13, "Lac de Roselend", "", new GIWgs(6.4003, 45.6002), "pingreen", true));
        map.addPoint(new GIMarker(14, "Far", "", new GIWgs(6.403, 45.60), "pingreen", true));
        map.setZoom(15);
        map.setCenter(col.coordinates);
        assertEquals(3, visible(3).size());

        MapPos at = screenOf(col.coordinates);
        tap(at.x, at.y);
        assertEquals(1, markerClicks.size());
        ArrayList<GILabel> list = markerClicks.get(0);
        assertEquals(2, list.size());
        assertEquals("Col du Pre", list.get(0).getTitle());
        assertEquals("Lac de Roselend", list.get(1).getTitle());
        assertTrue(mapClicks.isEmpty());

        // the popup's first entry goes on to the trail
        ViewGroup entries = (ViewGroup) ((ViewGroup) ((ViewGroup) map.getPopupLabel().getContentView()).getChildAt(0))
                .getChildAt(0);
        assertEquals(2, entries.getChildCount());
        entries.getChildAt(0).performClick();
        assertEquals(1, labelClicks.size());
        assertSame(col, labelClicks.get(0));

        tap(at.x, at.y - 200);
        assertEquals(1, markerClicks.size());
        assertEquals(1, mapClicks.size());
        assertEquals(at.y - 200, mapClicks.get(0)[1], 0.5f);
    }

    /** A KMZ's track goes to the map, and its placemarks as markers with their icons. */
    @Test
    public void addKmzDrawsTrackAndIcons() throws Exception {
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Style id=\"s\"><IconStyle><Icon><href>icons/poi3.png</href></Icon></IconStyle></Style>"
                + "<Placemark><name>Depart</name><styleUrl>#s</styleUrl><Point><coordinates>6.41,45.61,0</coordinates>"
                + "</Point></Placemark><Placemark><LineString><coordinates>6.41,45.61 6.412,45.612 6.414,45.611"
                + "</coordinates></LineString></Placemark></Document></kml>";
        File kmz = tmp.newFile("12.kmz");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
        zip.putNextEntry(new ZipEntry("doc.kml"));
        zip.write(kml.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("icons/poi3.png"));
        zip.write(new byte[] { 1, 2, 3 });
        zip.close();
        map.setZoom(15);
        map.addKMZ(kmz, tmp.newFolder("kmz").getPath());

        Line track = null;
        Marker start = null;
        for (VectorElement e : visible(2)) {
            if (e instanceof Line) {
                track = (Line) e;
            } else if (e.getLabel() != null && ((GILabel) e.getLabel()).getTitle().equals("Depart")) {
                start = (Marker) e;
            }
        }
        assertNotNull(track);
        assertEquals(3, track.getEdgeInfo().size());
        assertNotNull(start);
        // poi3 is square, the default pin is not
        MarkerStyle style = (MarkerStyle) start.getActiveStyle();
        assertEquals(style.textureInfo.width, style.textureInfo.height, 1e-6);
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
