package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Represents a point element on a vector layer. The point can show
 * different bitmaps, represented as a point style, depending on
 * the map's zoom level.
 */
public class Point extends Geometry {
	private ImmutableMapPos mapPos;
	/**
	 * Kept in the base projection so each call converts from the original value.
	 */
	private ImmutableMapPos sourceMapPos;

	/**
	 * Constructor.
	 * 
	 * @param mapPos
	 *            The point position. This is in the base projection.
	 * @param label
	 *            The label of the point.
	 * @param pointStyle
	 *            The bitmap style of the point.
     * @param userData user data
	 */
	public Point(final ImmutableMapPos mapPos, final Label label,
			final PointStyle pointStyle, final Object userData) {
	    this(mapPos, label, new StyleSet<PointStyle>(pointStyle), userData);
	}

    /**
     * Constructor.
     * 
     * @param mapPos
     *            The point position. This is in the base projection.
     * @param label
     *            The label of the point.
     * @param styles
     *            The bitmap styles of the point.
     * @param userData user data
     */
    public Point(final ImmutableMapPos mapPos, final Label label,
            final StyleSet<PointStyle> styles, final Object userData) {
        super(label, styles, userData);
        // mapPos stays null until calculateInternalPos runs.
        this.sourceMapPos = mapPos;
    }

	/**
	 * <p>
	 * Returns the position of the point.
	 * </p>	 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * @return The position of the point in the internal projection.
	 */
	public ImmutableMapPos getMapPos() {
		// Null until calculateInternalPos has run.
		return mapPos;
	}

	@Override
	public void calculateInternalPos(final Projection proj) {
		// Recomputed from sourceMapPos each time, so repeated calls do not convert twice.
		mapPos = proj.toInternal(sourceMapPos.x, sourceMapPos.y);

		Coordinate c = new Coordinate(mapPos.x, mapPos.y);
		// A single coordinate gives a zero-area envelope at the point.
		envelope = new Envelope(c);
	}
}
