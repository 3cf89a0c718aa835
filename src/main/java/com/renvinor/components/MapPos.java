/*
 * Holds an x, y, z triple that callers change in place; the no-argument and two-argument
 * constructors leave z at 0. getLength2D ignores z, while normalize3D scales all three to unit
 * length.
 */
package com.renvinor.components;

/**
 * Mutable position: map coordinates (projection units) or internal coordinates.
 */
public class MapPos {
    public float x;
    public float y;
    public float z;

    public MapPos() {
    }

    public MapPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public MapPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Sets x and y only; z is kept.
     */
    public void setCoords(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setCoords(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getLength2D() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public void normalize3D() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero vector is left as it is, so dividing by zero never turns it into NaN.
        if (length != 0) {
            x /= length;
            y /= length;
            z /= length;
        }
    }
}
