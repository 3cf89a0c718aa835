/*
 * Holds a fixed x, y, z triple; the two-coordinate constructor sets z to 0, and the copy
 * constructor takes all three values from another position.
 */
package com.renvinor.components;

/**
 * Immutable position: map coordinates (projection units) or internal coordinates.
 */
public class ImmutableMapPos {
    public final float x;
    public final float y;
    public final float z;

    public ImmutableMapPos(float x, float y) {
        this(x, y, 0);
    }

    public ImmutableMapPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ImmutableMapPos(ImmutableMapPos pos) {
        this(pos.x, pos.y, pos.z);
    }
}
