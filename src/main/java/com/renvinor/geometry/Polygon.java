package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * Represents a polygon (area) element on a vector layer. The area is defined as a set of vertices and has a polygon
 * style set that defines the way it is rendered by the renderers.
 */
public class Polygon extends Geometry {
	private FloatBuffer vertBuf;
	private ImmutableMapPos labelMapPos;
	private final List<EdgeInfo> edgeInfo = new LinkedList<EdgeInfo>();
	/**
	 * The caller's list is kept, not copied. The centroid is fixed at construction, but the
	 * triangulation and edges use the list's contents at each calculateInternalPos.
	 */
	private final List<ImmutableMapPos> vertices;
	private final List<List<ImmutableMapPos>> holes;
	private ImmutableMapPos centroid;

	/**
	 * Constructor.
	 * 
	 * @param mapPoses
	 *            The map positions that define the border of the area. These
	 *            are expressed in the base projection.
	 * @param label
	 *            The label.
	 * @param styles
	 *            The polygon style set.
	 * @param userData user data
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
		this(mapPoses, null, label, styles, userData);
	}

	/**
	 * Constructor.
	 * 
	 * @param mapPoses
	 *            The map positions that define the border of the area. These
	 *            are expressed in the base projection.
	 * @param label
	 *            The label.
	 * @param polygonStyle
	 *            The polygon style.
     * @param userData user data
	 */
	public Polygon(final List<ImmutableMapPos> mapPoses, final Label label, final PolygonStyle polygonStyle, final Object userData) {
        this(mapPoses, null, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
    }

    /**
     * Constructor.
     * 
     * @param mapPoses
     *            The map positions that define the border of the area. These
     *            are expressed in the base projection.
     * @param holes
     *            Map positions for the holes (inner areas). These are expressed in the base projection.
     * @param label
     *            The label.
     * @param polygonStyle
     *            The polygon style.
     * @param userData user data
     */
    public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> holes,
    		final Label label,final PolygonStyle polygonStyle,final Object userData) {
        this(mapPoses, holes, label, new StyleSet<PolygonStyle>(polygonStyle), userData);
    }
    
    /**
     * Constructor.
     * 
     * @param mapPoses
     *            The map positions that define the border of the area. These
     *            are expressed in the base projection.
     * @param holes
     *            Map positions for the holes (inner areas). These are expressed in the base projection.
     * @param label
     *            The label.
     * @param styles
     *            The polygon style set.
     * @param userData user data
     */
    public Polygon(final List<ImmutableMapPos> mapPoses, final List<List<ImmutableMapPos>> holes,
            final Label label, final StyleSet<PolygonStyle> styles, final Object userData) {
        super(label, styles, userData);
        // Fewer than 3 vertices cannot enclose an area. This also keeps the centroid division
        // below non-zero.
        if (mapPoses.size() < 3) {
            throw new RuntimeException("Polygon requires at least 3 vertices!");
        }

        vertices = mapPoses;

        this.holes = holes;

        float centerX = 0;
        float centerY = 0;
        for (ImmutableMapPos point : mapPoses) {
            centerX += point.x;
            centerY += point.y;
        }
        // Plain vertex average, not the area centroid. The square (0,0), (2,0), (2,2), (0,2) gives
        // (1,1). For concave shapes the label point can fall outside the area.
        this.centroid = new ImmutableMapPos(centerX / mapPoses.size(), centerY / mapPoses.size(), 0);
    }

	@Override
	public void calculateInternalPos(final Projection proj) {
		// The label uses the outer ring's vertex average; holes do not move it.
		labelMapPos = proj.toInternal(centroid.x, centroid.y);
		edgeInfo.clear();

		List<PolygonPoint> coords = new LinkedList<PolygonPoint>();
		
		float minDimX = Const.UNIT_SIZE;
		float minDimY = Const.UNIT_SIZE;
		float maxDimX = -Const.UNIT_SIZE;
		float maxDimY = -Const.UNIT_SIZE;

		ImmutableMapPos prevPoint = null;
		// Outside coords
		for (ImmutableMapPos point : vertices) {
			point = proj.toInternal(point.x, point.y);

			// Calc bounding box
			minDimX = Math.min(minDimX, point.x);
			minDimY = Math.min(minDimY, point.y);
			maxDimX = Math.max(maxDimX, point.x);
			maxDimY = Math.max(maxDimY, point.y);

			// Build array of Coordinates
			coords.add(new PolygonPoint(point.x, point.y));

			// Build array edge infos
			if (prevPoint != null) {
				// Consecutive outer vertices form edges; the closing edge is added after the loop.
				edgeInfo.add(new EdgeInfo(prevPoint, point));
			}
			prevPoint = point;
		}

		// Close polygon for edge info
        ImmutableMapPos point = new ImmutableMapPos((float)coords.get(0).getX(), (float)coords.get(0).getY());
		// Closes the ring back to the first converted vertex, so n vertices give n edges.
		edgeInfo.add(new EdgeInfo(prevPoint, point));

		// Create polygon
		org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(coords);
		
		// Holes
		if (holes != null) {
		    for (List<ImmutableMapPos> hole : holes) {
		        List<PolygonPoint> hCoords = new LinkedList<PolygonPoint>();
		        for (int i = 0; i <= hole.size() ; i++) {
		            if (i < hole.size()) {
		                ImmutableMapPos holePoint = hole.get(i);
		                // Hole points are converted and included in the envelope, even though they
		                // lie inside the outer ring.
		                holePoint = proj.toInternal(holePoint.x, holePoint.y);
		                
		                // Calc bounding box
		                minDimX = Math.min(minDimX, holePoint.x);
		                minDimY = Math.min(minDimY, holePoint.y);
		                maxDimX = Math.max(maxDimX, holePoint.x);
		                maxDimY = Math.max(maxDimY, holePoint.y);

		                // Build array of Coordinates
		                hCoords.add(new PolygonPoint(holePoint.x, holePoint.y));
		            } else {
		                new ImmutableMapPos((float)coords.get(0).getX(), (float)coords.get(0).getY());
		            }
		        }

		        org.poly2tri.geometry.polygon.Polygon holePolygon = new org.poly2tri.geometry.polygon.Polygon(hCoords);
		        // All holes must be attached before triangulation so the triangles leave them out.
		        polygon.addHole(holePolygon);
		    }
		}

		// Triangulation works on the internal-projection coordinates gathered above.
		Poly2Tri.triangulate(polygon);
		List<DelaunayTriangle> triangles = polygon.getTriangles();

		// 3*3 coords, 32-bits (4 bytes) per single coord
		ByteBuffer trianglesBB = ByteBuffer
				.allocateDirect(triangles.size() * 3 * 3 * 32 / 8);
		// Direct buffer in native byte order, as OpenGL reads vertex data. Two triangles take 2 *
		// 3 * 3 * 4 = 72 bytes, that is 18 floats.
		trianglesBB.order(ByteOrder.nativeOrder());
		vertBuf = trianglesBB.asFloatBuffer();

		// Convert triangles coordinates to VertexBuffer
		for (DelaunayTriangle triangle : triangles) {
			TriangulationPoint[] points = triangle.points;
			vertBuf.put((float)points[0].getX());
			vertBuf.put((float)points[0].getY());
			// z is 0 for every vertex: the area is flat.
			vertBuf.put(0);
			vertBuf.put((float)points[1].getX());
			vertBuf.put((float)points[1].getY());
			vertBuf.put(0);
			vertBuf.put((float)points[2].getX());
			vertBuf.put((float)points[2].getY());
			vertBuf.put(0);
		}
		// Rewound so readers start at the first float. Writing left the position at the end.
		vertBuf.position(0);

		envelope = new Envelope(minDimX, maxDimX, minDimY, maxDimY);
	}

	/**
	 * <p>
	 * Returns the position of the label for this area.
	 * </p>
	 * 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * 
	 * @return The coordinates of the label for this area. Expressed in the internal projection.
	 */
	public ImmutableMapPos getLabelMapPos() {
		return labelMapPos;
	}

	/**
	 * <p>
	 * Returns the triangle buffer for this area.
	 * </p>
	 * 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * 
	 * @return The coordinate buffer containing the triangles in the internal
	 *         projection, flattened, triangle vertices in a sequence. Each
	 *         coordinate is a float (32-bits, 4 bytes). Each coordinate has 3
	 *         elements (x,y,z).
	 */
	public FloatBuffer getVertBuf() {
		return vertBuf;
	}

	/**
	 * <p>
	 * Returns the cached edge information for this area.
	 * </p>
	 * 
	 * <p>
	 * <em>This method is mainly for internal use and should not be called by the user.</em>
	 * </p>
	 * 
	 * @return The cached vertical edges of this area. Expressed in the internal projection.
	 */
	public List<EdgeInfo> getEdgeInfo() {
		return edgeInfo;
	}
}
