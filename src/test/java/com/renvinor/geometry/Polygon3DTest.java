/*
 * Checks the vertex and colour buffers a Polygon3D builds from a 10 by 10 km square footprint.
 * build makes the polygon, runs calculateInternalPos with the test's EPSG3857, and only then are
 * the buffers and the envelope read. Roof triangles come first at z = 1, then two triangles per
 * footprint edge. roofArea sums the roof triangles so their area can be compared with the
 * footprint's internal area, with or without a hole.
 */
package com.renvinor.geometry;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.style.Polygon3DStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Polygon3DTest {
    private final Projection proj = new EPSG3857();

    private static ArrayList<ImmutableMapPos> ring(float... xy) {
        ArrayList<ImmutableMapPos> ring = new ArrayList<ImmutableMapPos>();
        for (int i = 0; i < xy.length; i += 2) {
            // Arguments are in km, so ring(10, 0) gives the position (10000, 0).
            ring.add(new ImmutableMapPos(xy[i] * 1000, xy[i + 1] * 1000));
        }
        return ring;
    }

    private Polygon3D build(ArrayList<List<ImmutableMapPos>> holes) {
        Polygon3D polygon = new Polygon3D(ring(0, 0, 10, 0, 10, 10, 0, 10), holes, 5, null,
                Polygon3DStyle.builder().setColor(0xff808080).build(), null);
        // Every buffer and envelope the tests read is taken after this call.
        polygon.calculateInternalPos(proj);
        return polygon;
    }

    /** Sums the areas of the roof triangles, which come first and lie at z = 1. */
    private static float roofArea(FloatBuffer v, int triangles) {
        float area = 0;
        for (int t = 0; t < triangles; t++) {
            // Each triangle takes 9 floats, three vertices of x, y, z; only the first vertex's z
            // is checked.
            int i = t * 9;
            assertEquals(1, v.get(i + 2), 0);
            // The triangle's area is half the absolute cross product of its two edges from vertex
            // 0.
            area += Math.abs((v.get(i + 3) - v.get(i)) * (v.get(i + 7) - v.get(i + 1))
                    - (v.get(i + 6) - v.get(i)) * (v.get(i + 4) - v.get(i + 1))) / 2;
        }
        return area;
    }

    @Test
    public void givesRoofThenWalls() {
        Polygon3D polygon = build(null);
        FloatBuffer v = polygon.getVertBuf();
        FloatBuffer c = polygon.getColorBuf();
        // two roof triangles, then two triangles for each of the four walls
        assertEquals((2 + 4 * 2) * 3 * 3, v.remaining());
        assertEquals((2 + 4 * 2) * 3 * 4, c.remaining());

        ImmutableMapPos a = proj.toInternal(0, 0);
        ImmutableMapPos b = proj.toInternal(10000, 10000);
        assertEquals((b.x - a.x) * (b.y - a.y), roofArea(v, 2), 1);
        // first wall, from vertex 0 to vertex 1: previous top, current bottom, previous bottom
        assertEquals(a.x, v.get(18), 0);
        assertEquals(1, v.get(20), 0);
        assertEquals(b.x, v.get(21), 0);
        assertEquals(0, v.get(23), 0);
        assertEquals(0, v.get(26), 0);

        // the roof is lit from above, the south wall by the light's y
        float grey = 0x80 / 255f;
        // Float 0 is the first roof vertex's red and float 24 the first wall vertex's red; with
        // 0.87 the shade is (0.45 + 0.55 * 0.935) * 0.502, about 0.484.
        assertEquals((0.45f + 0.55f * (0.87f + 1) / 2) * grey, c.get(0), 1e-5);
        assertEquals((0.45f + 0.55f * (0.35f + 1) / 2) * grey, c.get(24), 1e-5);
        // Float 27 is that wall vertex's alpha, full from the 0xff in the style colour.
        assertEquals(1, c.get(27), 0);
        assertEquals(a.x, polygon.getEnvelope().getMinX(), 0);
        assertEquals(b.y, polygon.getEnvelope().getMaxY(), 0);
    }

    @Test
    public void holeIsCutFromRoofOnly() {
        ArrayList<List<ImmutableMapPos>> holes = new ArrayList<List<ImmutableMapPos>>();
        holes.add(ring(4, 4, 6, 4, 6, 6, 4, 6));
        FloatBuffer v = build(holes).getVertBuf();
        // The four walls take 4 * 2 triangles * 9 floats = 72 floats, so the rest is roof and the
        // hole adds no walls.
        int roofTriangles = (v.remaining() - 4 * 18) / 9;

        ImmutableMapPos a = proj.toInternal(0, 0);
        // a to b is one 1 km cell, so the roof covers the 100 cells of the square less the 4 of
        // the hole.
        ImmutableMapPos b = proj.toInternal(1000, 1000);
        assertEquals((100 - 4) * (b.x - a.x) * (b.y - a.y), roofArea(v, roofTriangles), 1);
    }
}
