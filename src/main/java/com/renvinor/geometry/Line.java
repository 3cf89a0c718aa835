package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a line on a vector layer. The line is defined as a set of vertices and has a line
 * style set that defines the way it is rendered by the renderers.
 */
public class Line extends Geometry {
	/**
	 * Set by calculateInternalPos from midPos; null until then.
	 */
	private ImmutableMapPos labelMapPos;
	private final List<EdgeInfo> edgeInfo = new LinkedList<EdgeInfo>();
	private final List<ImmutableMapPos> vertices;
	private ImmutableMapPos midPos;

	/**
	 * Constructor.
	 * 
	 * @param mapPoses
	 *            The map positions of the line vertices. These are expressed in
	 *            the base projection.
	 * @param label
	 *            The text label to display near the line.
	 * @param styles
	 *            The line style set.
	 * @param userData user data
	 */
	public Line(final List<ImmutableMapPos> mapPoses, final Label label, final StyleSet<LineStyle> styles, final Object userData) {
		super(label, styles, userData);
		if (mapPoses.size() < 2) {
			throw new RuntimeException("LineString requires at least 2 vertices!");
		}

		// The caller's list is kept, not copied, so later changes to it affect which points
		// calculateInternalPos converts. midPos is fixed here and does not follow such changes.
		vertices = mapPoses;

		// Calculate middle point for caption
		if (mapPoses.size() % 2 == 0) {
			int idx = (mapPoses.size() / 2) - 1;
			ImmutableMapPos pos1 = mapPoses.get(idx);
			ImmutableMapPos pos2 = mapPoses.get(idx + 1);
			float newX = pos1.x + (pos2.x - pos1.x) / 2;
			float newY = pos1.y + (pos2.y - pos1.y) / 2;
			midPos = new ImmutableMapPos(newX, newY);
		} else {
			ImmutableMapPos pos = mapPoses.get(mapPoses.size() / 2);
			float newX = pos.x;
			float newY = pos.y;
			midPos = new ImmutableMapPos(newX, newY);
		}
	}

    /**
     * Constructor.
     * 
     * @param mapPoses
     *            The map positions of the line vertices. These are expressed in
     *            the base projection.
     * @param label
     *            The text label to display near the line.
     * @param lineStyle
     *            The line style.
     * @param userData user data
     */
    public Line(final List<ImmutableMapPos> mapPoses, final Label label, final LineStyle lineStyle, final Object userData) {
        this(mapPoses, label, new StyleSet<LineStyle>(lineStyle), userData);
    }

	@Override
	public void calculateInternalPos(final Projection proj) {
		// midPos stays in the base projection; only its converted copy is stored.
		labelMapPos = proj.toInternal(midPos.x, midPos.y);
		edgeInfo.clear();

		// Seeds for the min/max scan. Each axis takes the value of the first converted vertex
		// inside ±500000.
		float minDimX = Const.UNIT_SIZE;
		float maxDimX = -Const.UNIT_SIZE;
		float minDimY = Const.UNIT_SIZE;
		float maxDimY = -Const.UNIT_SIZE;

		ImmutableMapPos prevPoint = null;
		for (ImmutableMapPos point : vertices) {
			point = proj.toInternal(point.x, point.y);

			// Calc bounding box
			minDimX = Math.min(minDimX, point.x);
			minDimY = Math.min(minDimY, point.y);
			maxDimX = Math.max(maxDimX, point.x);
			maxDimY = Math.max(maxDimY, point.y);

			// Build array edge infos
			if (prevPoint != null) {
				// Consecutive vertex pairs become edges, so n vertices give n-1 edges. The line is
				// never closed back to its first vertex.
				edgeInfo.add(new EdgeInfo(prevPoint, point));
			}
			prevPoint = point;
		}
		// A final entry with a null end marks the last vertex, so each call leaves n entries in
		// total.
		edgeInfo.add(new EdgeInfo(prevPoint, null));

		// JTS Envelope takes (x1, x2, y1, y2), not (minX, minY, maxX, maxY).
		envelope = new Envelope(minDimX, maxDimX, minDimY, maxDimY);
	}

	/**
	 * <p>
	 * Returns the position of the label for this line.
	 * </p>
	 * 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * 
	 * @return The position of the label for this line. Expressed in the internal projection.
	 */
	public ImmutableMapPos getLabelMapPos() {
		return labelMapPos;
	}

	/**
	 * <p>
	 * Returns the cached edge information for line.
	 * </p>
	 * 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * 
	 * @return The cached vertical edges of the line. Expressed in the internal projection.
	 */
	public List<EdgeInfo> getEdgeInfo() {
		return edgeInfo;
	}
}
