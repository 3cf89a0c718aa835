package com.renvinor.components;

/**
 * Color from a 0xAARRGGBB int, with its components in 0..1.
 */
public class Color {
    public final float r;
    public final float g;
    public final float b;
    public final float a;

    public Color(int argb) {
        a = ((argb >>> 24) & 0xff) / 255.0f;
        r = ((argb >> 16) & 0xff) / 255.0f;
        g = ((argb >> 8) & 0xff) / 255.0f;
        b = (argb & 0xff) / 255.0f;
    }
}
