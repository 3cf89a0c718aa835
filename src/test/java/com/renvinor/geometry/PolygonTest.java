package com.renvinor.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.EPSG3857;
import com.renvinor.style.PolygonStyle;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PolygonTest {

    private static List<ImmutableMapPos> square(float min, float max) {
        return Arrays.asList(new ImmutableMapPos(min, min), new ImmutableMapPos(max, min),
                new ImmutableMapPos(max, max), new ImmutableMapPos(min, max));
    }

    /** A square with a square hole is triangulated around the hole: the triangles cover the ring only. */
    @Test
    public void triangulatesAroundHole() {
        List<List<ImmutableMapPos>> holes = new ArrayList<List<ImmutableMapPos>>();
        holes.add(square(1000, 3000));
        Polygon polygon = new Polygon(square(0, 4000), holes, null, PolygonStyle.builder().build(), null);
        EPSG3857 proj = new EPSG3857();
        polygon.calculateInternalPos(proj);

        ImmutableMapPos holeMin = proj.toInternal(1000, 1000);
        ImmutableMapPos holeMax = proj.toInternal(3000, 3000);
        ImmutableMapPos outerMax = proj.toInternal(4000, 4000);
        FloatBuffer buf = polygon.getVertBuf();
        // 8 vertices and one hole give 8 triangles of 3 vertices x, y, z
        assertEquals(8 * 9, buf.remaining());
        double area = 0;
        for (int t = 0; t < 8; t++) {
            float x0 = buf.get(), y0 = buf.get(), z0 = buf.get();
            float x1 = buf.get(), y1 = buf.get(), z1 = buf.get();
            float x2 = buf.get(), y2 = buf.get(), z2 = buf.get();
            area += Math.abs((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)) / 2;
            float cx = (x0 + x1 + x2) / 3, cy = (y0 + y1 + y2) / 3;
            assertFalse(cx > holeMin.x && cx < holeMax.x && cy > holeMin.y && cy < holeMax.y);
        }
        float side = outerMax.x - proj.toInternal(0, 0).x;
        float holeSide = holeMax.x - holeMin.x;
        assertEquals(side * side - holeSide * holeSide, area, side * side * 1e-3);
        assertEquals(outerMax.x, polygon.getEnvelope().getMaxX(), 1e-3);

        // Computed again, as when the polygon is added to a layer once more, it keeps its 4 outer edges
        polygon.calculateInternalPos(proj);
        assertEquals(4, polygon.getEdgeInfo().size());
    }
}
