package com.renvinor.components;

import java.nio.FloatBuffer;

/**
 * One tile to draw: its centre and size in internal units, its tile id and texture coordinates.
 */
public class TileDrawData {
    public final float centerX;
    public final float centerY;
    public final float size;
    public final long tileId;
    public final FloatBuffer texCoords;

    public TileDrawData(float centerX, float centerY, float size, long tileId, FloatBuffer texCoords) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.size = size;
        this.tileId = tileId;
        this.texCoords = texCoords;
    }
}
