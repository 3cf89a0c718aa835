package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Point style for Points and Line endings.
 */
public class PointStyle extends Style {

    public final TextureInfo textureInfo;

    public PointStyle(Builder<?> builder) {
        super(builder);
        // The texture info is built once from the bitmap and size the builder holds when build()
        // is called.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
    }

    public static PointStyle.Builder<?> builder() {
        return new PointStyle.Builder();
    }

    /**
     * Builder class for various PointStyle field configurations.
     * <p/>
     * Default bitmap is 1 pixel color specified by {@link #setColor(int)}
     * Default size is 0.2f
     * Default color is #ffffffff
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        private static final byte[] emptyData = new byte[]{};
        /**
         * Decoded once when the class loads and shared by every PointStyle builder that never
         * calls setBitmap.
         */
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyData, 0, emptyData.length);

        private Bitmap bitmap = defaultBitmap;
        private float size = 0.2f;

        public Builder() {
            // This is set before any chained setter runs, so a later setter replaces it.
            color = 0xffffffff;
        }

        /**
         * Sets the bitmap to be displayed.
         *
         * @param bitmap the desired Bitmap to be displayed.
         * @return builder object for chaining
         */
        public T setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return (T) this;
        }

        /**
         * Sets the size of the bitmap.
         *
         * @param size desired size of the bitmap
         * @return builder object for chaining
         */
        public T setSize(final float size) {
            this.size = size;
            return (T) this;
        }

        public PointStyle build() {
            return new PointStyle(this);
        }
    }

}
