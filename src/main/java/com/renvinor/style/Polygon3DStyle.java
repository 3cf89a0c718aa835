/*
 * Defines a style with only the settings inherited from Style; callers chain setters on
 * Polygon3DStyle.Builder, then call build().
 */
package com.renvinor.style;

/**
 * 3D Polygon style for Polygon3d.
 */
public class Polygon3DStyle extends Style{

    public Polygon3DStyle(Polygon3DStyle.Builder<?> builder) {
        super(builder);
    }

    public static Polygon3DStyle.Builder<?> builder() {
        return new Polygon3DStyle.Builder();
    }

    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        /**
         * Every call creates a new style from the builder's current values.
         */
        public Polygon3DStyle build() {
            return new Polygon3DStyle(this);
        }
    }

}
