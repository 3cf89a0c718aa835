package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Abstract base for vector element styles. Holds the colour every style has.
 */
public abstract class Style {

    public final Color color;

    protected Style(Builder<?> builder) {
        this.color = new Color(builder.color);
    }

    public static Builder<?> builder() {
        return new Builder();
    }

    /**
     * Base builder for styles.
     * <p/>
     * Default color is 0xffffffff
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> {

        // ARGB colour
        protected int color = 0xffffffff;

        /**
         * Sets the colour.
         *
         * @param color ARGB colour
         * @return builder object for chaining
         */
        public T setColor(final int color) {
            this.color = color;
            return (T) this;
        }
    }
}
