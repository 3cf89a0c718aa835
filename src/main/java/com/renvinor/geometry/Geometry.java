package com.renvinor.geometry;

import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base for the flat geometries of a geometry layer: points, lines and polygons.
 */
public abstract class Geometry extends VectorElement {

    protected Geometry(Label label, StyleSet<? extends Style> styleSet, Object userData) {
        super(label, styleSet, userData);
    }
}
