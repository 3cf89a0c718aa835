package com.renvinor.projections;

import com.renvinor.components.Bounds;

/**
 * WGS84 Spherical Mercator (EPSG 3857) projection system.
 * Projection of earth squished to inscribed square (usable for true mercator mapping)
 * Bounds are (-20037508.34,20037508.34),(20037508.34,-20037508.34)
 * Original native bounds are -20037508.34,20037508.34,20037508.34,-20037508.34
 */
public class EPSG3857 extends Projection {
    private static final String projArgs[] = { "+proj=merc", "+a=6378137", "+b=6378137", "+lat_ts=0.0", "+lon_0=0.0", "+x_0=0.0", "+y_0=0", "+k=1.0", "+units=m", "+nadgrids=@null", "+no_defs"};
    /**
     * Half the equator length: pi * 6378137 is about 20037508.34. The order is left, top, right,
     * bottom.
     */
    private static final Bounds bounds = new Bounds(-20037508.34f, 20037508.34f, 20037508.34f, -20037508.34f);

    public EPSG3857() {
        super(projArgs, bounds);
    }

    /**
     * TMS tile specific Projection constructor. Provide XYZ zoom notation parameters and required sub bound is calculated.
     * @param tileX x tile numbering starting from left side
     * @param tileY y tile numbering starting from up side
     * @param zoom zoom level identifier
     */
    public EPSG3857(int tileX, int tileY, int zoom) {
    	// Splits the square into 1 << zoom tiles per axis; zoom 0 is the single world tile.
    	// tileY counts downward from the top. At zoom 1, tile (1,0) spans left 0, top
    	// 20037508.34, right 20037508.34, bottom 0.
    	super(projArgs, new Bounds(
    			bounds.left  + (bounds.right - bounds.left) / (1 << zoom) * tileX ,
    			bounds.top   - (bounds.top - bounds.bottom) / (1 << zoom) * tileY ,
    			bounds.left  + (bounds.right - bounds.left) / (1 << zoom) * (tileX + 1) ,
    			bounds.top   - (bounds.top - bounds.bottom) / (1 << zoom) * (tileY + 1)));
    }
}
