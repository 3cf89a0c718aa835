package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * A marker that can move. MarkerLayer keeps it beside its quadtree, and setMapPos updates the
 * internal position at once with the projection of the layer it was added to.
 */
public class DynamicMarker extends Marker {
    private ImmutableMapPos sourceMapPos;
    private Projection projection;

    /**
     * Constructor.
     *
     * @param mapPos Position of the marker expressed in the base projection.
     * @param label Label for the marker.
     * @param markerStyle Marker style.
     * @param userData user data
     */
    public DynamicMarker(ImmutableMapPos mapPos, Label label, MarkerStyle markerStyle, Object userData) {
        super(mapPos, label, markerStyle, userData);
        this.sourceMapPos = mapPos;
    }

    /**
     * Moves the marker.
     *
     * @param mapPos new position expressed in the base projection
     */
    public void setMapPos(ImmutableMapPos mapPos) {
        sourceMapPos = mapPos;
        if (projection != null) {
            calculateInternalPos(projection);
        }
    }

    @Override
    public void calculateInternalPos(Projection proj) {
        projection = proj;
        ImmutableMapPos internal = proj.toInternal(sourceMapPos.x, sourceMapPos.y);
        envelope = new Envelope(new Coordinate(internal.x, internal.y));
        mapPos = internal;
    }
}
