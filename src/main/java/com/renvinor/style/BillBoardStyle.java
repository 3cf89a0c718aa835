package com.renvinor.style;

/**
 * Abstract class for bill board style definitions. It mainly defines anchoring and offsets for bill boards.
 */
public abstract class BillBoardStyle extends Style {

    /**
     * Vertical or horizontal center for anchoring where it does not matter which side to anchor.
     */
    public static final int CENTER = 0;
    /**
     * Top for vertical anchor.
     */
    public static final int TOP = -1;
    /**
     * Left for horizontal anchor.
     */
    public static final int LEFT = 1;
    /**
     * Bottom for vertical anchor.
     */
    public static final int BOTTOM = 1;
    /**
     * Right for horizontal anchor.
     */
    public static final int RIGHT = -1;

    /**
     * The anchors hold whatever ints were passed to the builder. Nothing here limits them to -1, 0
     * or 1, and the signs differ by axis: LEFT and BOTTOM are 1, RIGHT and TOP are -1.
     */
    public final int anchorX;
    public final int anchorY;
    public final float offset2DX;
    public final float offset2DY;
    public final float offset3DZ;

    public BillBoardStyle(Builder<?> builder) {
        super(builder);
        this.anchorX = builder.anchorX;
        this.anchorY = builder.anchorY;
        // The stored 2D offsets are the builder values multiplied by 500000, so 0.002 becomes
        // 1000.0. offset3DZ is copied without scaling.
        this.offset2DX = builder.offset2DX * 500000.0f;
        this.offset2DY = builder.offset2DY * 500000.0f;
        this.offset3DZ = builder.offset3DZ;
    }

    /**
     * This hides Style.builder() by static method hiding. Subclasses hide it again with their own
     * builder(), and each of those returns a builder with build().
     */
    public static Builder<?> builder() {
        return new Builder();
    }

    /**
     * Builder class for various BillBoardStyle field configurations.
     * <p/>
     * Default anchorX is {@link #CENTER}
     * Default anchorY is {@link #BOTTOM}
     * Default offset2DX is 0
     * Default offset2DY is 0
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        /**
         * A billboard is centred horizontally and anchored at its bottom unless a setter changes
         * this. All offsets start at 0.
         */
        private int anchorX = CENTER;
        private int anchorY = BOTTOM;
        private float offset2DX;
        private float offset2DY;
        private float offset3DZ;

        /**
         * Sets the alignment (one of {@link #LEFT}, {@link #CENTER}, {@link #RIGHT}) in horizontal direction around
         * the billboards anchor point.
         *
         * @param anchorX horizontal anchor
         * @return builder object for chaining
         */
        public T setAnchorX(int anchorX) {
            this.anchorX = anchorX;
            // The cast is unchecked. Chaining stays type-correct only while each subclass passes
            // itself as T.
            return (T) this;
        }

        /**
         * Sets the alignment (one of {@link #TOP}, {@link #CENTER}, {@link #BOTTOM}) in vertical direction around
         * the billboards anchor point.
         *
         * @param anchorY vertical anchor
         * @return builder object for chaining
         */
        public T setAnchorY(int anchorY) {
            this.anchorY = anchorY;
            return (T) this;
        }

        /**
         * Set the offset for X axis in 2D (screen) space.
         *
         * @param offset2DX offset for X axis
         * @return builder object for chaining
         */
        public T setOffset2DX(float offset2DX) {
            this.offset2DX = offset2DX;
            return (T) this;
        }

        /**
         * Set the offset for Y axis in 2D (screen) space.
         *
         * @param offset2DY offset for Y axis
         * @return builder object for chaining
         */
        public T setOffset2DY(float offset2DY) {
            this.offset2DY = offset2DY;
            return (T) this;
        }

        /**
         * Set the offset for Z axis in 3D (map) space.
         *
         * @param offset3DZ offset for Z axis
         * @return builder object for chaining
         */
        public T setOffset3DZ(float offset3DZ) {
            this.offset3DZ = offset3DZ;
            return (T) this;
        }
    }


}
