package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Line style for Lines and Polygons.
 */
public class LineStyle extends Style {

    public final TextureInfo textureInfo;
    public final PointStyle pointStyle;

    public LineStyle(LineStyle.Builder<?> builder) {
        super(builder);
        // The texture info is built once, at construction, from the builder's bitmap and width.
        // Only the values at build() time count.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.width);
        // This may be null, since the builder default is null.
        this.pointStyle = builder.pointStyle;
    }

    public static LineStyle.Builder<?> builder() {
        return new LineStyle.Builder();
    }

    /**
     * Builder class for various LineStyle field configurations.
     * <p/>
     * Default bitmap is 1 pixel color specified by {@link #setColor(int)}
     * Default width is 0.1f in map coordinate units
     * Default pointStyle is null
     * Default color is "#ffffffff"
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        private static final byte[] emptyData = new byte[]{};
        /**
         * Decoded once when the class loads and shared by every builder that never calls
         * setBitmap.
         */
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyData, 0, emptyData.length);

        protected Bitmap bitmap = defaultBitmap;
        protected PointStyle pointStyle;
        protected float width = 0.1f;

        public Builder() {
            // This is set in the constructor so it is in place before any chained setter runs, and
            // a later setter replaces it.
            color = 0xFFFFFFFF;
        }

        /**
         * Sets the bitmap of Line.
         *
         * @param bitmap desired bitmap
         * @return builder object for chaining
         */
        public T setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return (T) this;
        }

        /**
         * Sets the width of the line.
         *
         * @param width desired width for bitmap
         * @return builder object for chaining
         */
        public T setWidth(float width) {
            this.width = width;
            return (T) this;
        }

        /**
         * Sets the desired PointStyle for the end points of a line.
         *
         * @param pointStyle desired pointStyle
         * @return builder object for chaining
         */
        public T setPointStyle(PointStyle pointStyle) {
            this.pointStyle = pointStyle;
            return (T) this;
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }

}
