package com.renvinor.style;

/**
 * 3D model style for NMLModel.
 */
public class ModelStyle extends Style{

    /**
     * Adds no fields of its own. Every setting comes from Style.Builder.
     */
    public ModelStyle(Builder<?> builder) {
        super(builder);
    }

    public static ModelStyle.Builder<?> builder() {
        return new ModelStyle.Builder();
    }

    /**
     * Builder class for various ModelStyle field configurations.
     *
     * @param <T> Builder type
     */
    public static class Builder<T extends Builder<T>> extends Style.Builder<T> {

        public ModelStyle build() {
            return new ModelStyle(this);
        }
    }

}
