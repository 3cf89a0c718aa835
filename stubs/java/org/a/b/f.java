package org.a.b;

/**
 * Stand-in for a hidden (obfuscated) outside type that ByteArrayCache uses: a point read
 * through a() and b(). Only the members used in this tree; nothing here is decoded.
 */
public abstract class f {
    public abstract double a();

    public abstract double b();
}
