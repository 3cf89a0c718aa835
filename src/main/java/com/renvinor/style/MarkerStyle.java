package com.renvinor.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Marker style for Marker.
 */
public class MarkerStyle extends BillBoardStyle {

    public final TextureInfo textureInfo;

    public MarkerStyle(MarkerStyle.Builder<?> builder) {
        super(builder);
        // The size value is handed to createTextureInfo in the same way LineStyle hands over its
        // width.
        this.textureInfo = Utils.createTextureInfo(builder.bitmap, builder.size);
    }

    public static MarkerStyle.Builder<?> builder() {
        return new MarkerStyle.Builder();
    }

    /**
     * Builder class for various MarkerStyle field configurations.
     * <p/>
     * Default bitmap is 1 pixel color specified by {@link #setColor(int)}
     * Default size is 0.5f in map coordinate units
     * Default color is #ffffffff
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {

        private static final byte[] emptyData = new byte[]{};
        /**
         * Decoded once when the class loads and shared by every MarkerStyle builder that never
         * calls setBitmap.
         */
        private static final Bitmap defaultBitmap = BitmapFactory.decodeByteArray(emptyData, 0, emptyData.length);

        protected Bitmap bitmap = defaultBitmap;
        protected float size = 0.5f;

        public Builder() {
            // This is set before any chained setter runs, so a later setter replaces it.
            color = 0xffffffff;
        }

        /**
         * Set bitmap for this Marker.
         *
         * @param bitmap the desired Bitmap
         * @return builder object for chaining
         */
        public T setBitmap(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return (T) this;
        }

        /**
         * Set the size to be displayed in 3D.
         *
         * @param size the desired size
         * @return builder object for chaining
         */
        public T setSize(float size) {
            this.size = size;
            return (T) this;
        }

        public MarkerStyle build() {
            return new MarkerStyle(this);
        }
    }

}
