package com.renvinor.geometry;

import com.renvinor.projections.Projection;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Base for all elements of vector layers: a label, a style per zoom level and an envelope in the
 * internal projection.
 */
public abstract class VectorElement {
    public final Label label;
    protected final StyleSet<? extends Style> styleSet;
    protected final Object userData;
    /**
     * Envelope in the internal projection, set by calculateInternalPos.
     */
    protected Envelope envelope;
    /**
     * Written by the visibility tasks and read by the renderer thread.
     */
    private volatile Style activeStyle;

    protected VectorElement(Label label, StyleSet<? extends Style> styleSet, Object userData) {
        this.label = label;
        this.styleSet = styleSet;
        this.userData = userData;
    }

    /**
     * Converts the element's base projection coordinates to the internal projection and sets its
     * envelope.
     *
     * @param proj projection of the element's coordinates
     */
    public abstract void calculateInternalPos(Projection proj);

    public Envelope getEnvelope() {
        return envelope;
    }

    public Label getLabel() {
        return label;
    }

    /**
     * Picks the style for the given zoom level from the style set.
     *
     * @param zoom current zoom level
     */
    public void setActiveStyle(int zoom) {
        activeStyle = styleSet.getZoomStyle(zoom);
    }

    /**
     * @return style for the zoom of the last visibility calculation; null when none applies
     */
    public Style getActiveStyle() {
        return activeStyle;
    }
}
