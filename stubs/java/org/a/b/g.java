package org.a.b;

/**
 * Stand-in for a hidden (obfuscated) outside type that ByteArrayCache uses: the result of
 * ByteArrayCache.orientation. Only the constants used in this tree; nothing here is decoded.
 */
public enum g {
    CW, CCW, Collinear
}
