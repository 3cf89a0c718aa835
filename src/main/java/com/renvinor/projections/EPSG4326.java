package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * WGS84 (EPSG 4326) projection system. Extents exactly cover the globe: -180,90,180,-90 (left,top,right,bottom)
 */
public class EPSG4326 extends Projection {
    /**
     * Split on single spaces into the array form that the Projection constructor takes.
     */
    private static final String projArgs[] = "+proj=latlong +ellps=WGS84 +datum=WGS84 +no_defs".split(" ");
    private static final Bounds bounds = new Bounds(-180.0f, 90.0f, 180.0f, -90.0f);
    public EPSG4326() {
        super(projArgs, bounds);
    }
}
