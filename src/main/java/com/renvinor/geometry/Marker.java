package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Represents a simple marker object on a vector layer. The marker consists of a location represented by a bitmap or point set.
 */
public class Marker extends VectorElement {
    protected ImmutableMapPos mapPos;
    /**
     * Kept in the base projection so each calculateInternalPos starts from the original position,
     * and repeated calls give the same result.
     */
    private ImmutableMapPos sourceMapPos;

    /**
     * Constructor.
     *
     * @param mapPos
     *            Position of the marker expressed in the base projection.
     * @param label
     *            Label for the marker.
     * @param markerStyle
     *            Marker style.
     * @param userData user data
     */
    public Marker(final ImmutableMapPos mapPos, final Label label, final MarkerStyle markerStyle, final Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    /**
     * Constructor.
     *
     * @param mapPos
     *            Position of the marker expressed in the base projection.
     * @param label
     *            Label for the marker.
     * @param styleSet
     *            Marker style set.
     * @param userData user data
     */
    public Marker(final ImmutableMapPos mapPos, final Label label, final StyleSet<MarkerStyle> styleSet, final Object userData) {
        super(label, styleSet, userData);
        this.sourceMapPos = mapPos;
    }

    /**
     * Returns the position of the marker.
     *
     * @return The position of the marker, expressed in the internal projection.
     */
    public ImmutableMapPos getMapPos() {
        // Null until calculateInternalPos has run.
        return mapPos;
    }

    @Override
    public void calculateInternalPos(final Projection proj) {
        // Replaces mapPos on every call. mapPos is protected, so subclasses see the internal
        // position only after this runs.
        mapPos = proj.toInternal(sourceMapPos.x, sourceMapPos.y);
        Coordinate c = new Coordinate(mapPos.x, mapPos.y);
        // A single coordinate gives a zero-area envelope at the marker position.
        envelope = new Envelope(c);
    }
}
