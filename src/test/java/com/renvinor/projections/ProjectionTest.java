package com.renvinor.projections;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.Bounds;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;

import org.junit.Test;

/**
 * EPSG3857 and EPSG4326 against known coordinates, and their internal coordinates.
 */
public class ProjectionTest {

    @Test
    public void epsg3857() {
        Projection projection = new EPSG3857();
        // Epalinges
        ImmutableMapPos pos = projection.fromWgs84(6.659667f, 46.543484f);
        assertEquals(741350.7, pos.x, 1);
        assertEquals(5867874.8, pos.y, 1);
        MapPos wgs = projection.toWgs84(pos.x, pos.y);
        assertEquals(6.659667, wgs.x, 1e-5);
        assertEquals(46.543484, wgs.y, 1e-5);

        // The square's corners are the internal square's, and back
        ImmutableMapPos corner = projection.toInternal(-20037508.34f, 20037508.34f);
        assertEquals(-500000, corner.x, 0.5);
        assertEquals(500000, corner.y, 0.5);
        MapPos back = projection.fromInternal(corner.x, corner.y);
        assertEquals(-20037508.34, back.x, 2);
        assertEquals(20037508.34, back.y, 2);

        // The same system by its EPSG code
        Projection named = new Projection("EPSG:3857", new Bounds(-20037508.34f, 20037508.34f, 20037508.34f, -20037508.34f));
        assertEquals(pos.x, named.fromWgs84(6.659667f, 46.543484f).x, 1);
        assertEquals(pos.y, named.fromWgs84(6.659667f, 46.543484f).y, 1);

        // A TMS tile's own projection: tile (1, 0) at zoom 1 is the north-east quarter
        ImmutableMapPos tileCorner = new EPSG3857(1, 0, 1).toInternal(20037508.34f, 0);
        assertEquals(500000, tileCorner.x, 0.5);
        assertEquals(-500000, tileCorner.y, 0.5);
        // At zoom 0 the single tile is the whole square
        ImmutableMapPos worldCorner = new EPSG3857(0, 0, 0).toInternal(20037508.34f, -20037508.34f);
        assertEquals(500000, worldCorner.x, 0.5);
        assertEquals(-500000, worldCorner.y, 0.5);
    }

    @Test
    public void epsg4326() {
        Projection projection = new EPSG4326();
        ImmutableMapPos pos = projection.fromWgs84(7.538694f, 46.283125f);
        assertEquals(7.538694, pos.x, 1e-5);
        assertEquals(46.283125, pos.y, 1e-5);
        ImmutableMapPos internal = projection.toInternal(90, -45);
        assertEquals(250000, internal.x, 0.1);
        assertEquals(-250000, internal.y, 0.1);
    }
}
