package com.renvinor.style;

/**
 * Style for Polygon and MultiPolygon.
 */
public class PolygonStyle extends Style {

    public final LineStyle lineStyle;

    public PolygonStyle(PolygonStyle.Builder<?> builder) {
        super(builder);
        // This may be null, since the builder leaves it unset by default.
        this.lineStyle = builder.lineStyle;
    }

    public static PolygonStyle.Builder<?> builder() {
        return new PolygonStyle.Builder();
    }

    /**
     * Builder class for various Polygon style field configurations.
     * <p/>
     * Default color is 0xffffffff
     * Default lineStyle is null
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        protected LineStyle lineStyle;

        public Builder() {
            // This is set before any chained setter runs, so a later setter replaces it.
            color = 0xffffffff;
        }

        public T setLineStyle(final LineStyle lineStyle) {
            this.lineStyle = lineStyle;
            return (T) this;
        }


        public PolygonStyle build() {
            return new PolygonStyle(this);
        }
    }

}
