package com.renvinor.style;

import android.graphics.Typeface;

/**
 * Text style for Texts.
 */
public class TextStyle extends BillBoardStyle {

    public final int size;
    public final Typeface font;

    public TextStyle(Builder<?> builder) {
        super(builder);
        // The size is an int, 32 unless set.
        this.size = builder.size;
        this.font = builder.font;
    }

    public static TextStyle.Builder<?> builder() {
        return new TextStyle.Builder();
    }

    /**
     * Builder class for various TextStyle field configurations.
     * <p/>
     * Default font is Typeface "Arial"
     * Default size is 32
     * Default color is 0xff000000 (black)
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends BillBoardStyle.Builder<T> {

        /**
         * Created once when the class loads and shared by every builder that never calls setFont.
         */
        private static final Typeface defaultFont = Typeface.create("Arial", Typeface.NORMAL);

        protected Typeface font = defaultFont;
        protected int size = 32;

        public Builder() {
            // This is set before any chained setter runs, so a later setter replaces it.
            color = 0xff000000;
        }

        /**
         * Sets the font(typeface) to use.
         *
         * @param font desired font
         * @return builder object for chaining
         */
        public T setFont(final Typeface font) {
            this.font = font;
            return (T) this;
        }

        /**
         * Sets the size of the font.
         *
         * @param size desired size
         * @return builder object for chaining
         */
        public T setSize(final int size) {
            this.size = size;
            return (T) this;
        }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }

}
