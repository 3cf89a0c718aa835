package com.renvinor.geometry;

import com.renvinor.components.Color;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.Polygon3DStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;
import com.vividsolutions.jts.geom.Envelope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

/**
 * Represents a 3D polygon element on a vector layer. The area is defined as a set of vertices and has a polygon style set that defines the way it is
 * rendered by the renderers.
 */
public class Polygon3D extends VectorElement
{
    private FloatBuffer vertBuf;
    private FloatBuffer colorBuf;
    private ImmutableMapPos labelMapPos;
    /**
     * Taken once from the first zoom style; later style changes do not recolour the buffers.
     */
    private final Color color;
    private final float height;

    /**
     * Only this outer ring gets side walls; holes are cut from the roof only.
     */
    private final List<ImmutableMapPos> vertices;
    private final List<List<ImmutableMapPos>> holes;
    private ImmutableMapPos centroid;

    /**
     * Constructor.
     * 
     * @param mapPoses
     *            The map positions that define the border of the area. These are expressed in the base projection.
     * @param holes
     *            Map positions for the holes (inner areas). These are expressed in the base projection.
     * @param height
     *            height of the polygon
     * @param label
     *            the text label of the polygon.
     * @param polygon3DStyle
     *            the polygon style
     * @param userData
     *            user data
     */
    public Polygon3D(ArrayList<ImmutableMapPos> mapPoses, ArrayList<List<ImmutableMapPos>> holes, float height, Label label, Polygon3DStyle polygon3DStyle,
            Object userData) {
        this(mapPoses, holes, height, label, new StyleSet<Polygon3DStyle>(polygon3DStyle), userData);
    }

    /**
     * Constructor.
     * 
     * @param mapPoses
     *            The map positions that define the border of the area. These are expressed in the base projection.
     * @param holes
     *            Map positions for the holes (inner areas). These are expressed in the base projection.
     * @param height
     *            height of the polygon
     * @param label
     *            the text label of the polygon.
     * @param polygon3DStyleSet
     *            the polygon style set
     * @param userData
     *            user data
     */
    public Polygon3D(ArrayList<ImmutableMapPos> mapPoses, ArrayList<List<ImmutableMapPos>> holes, float height, Label label,
            StyleSet<Polygon3DStyle> polygon3DStyleSet, Object userData) {
        super(label, polygon3DStyleSet, userData);
        if (mapPoses.size() < 3) {
            throw new RuntimeException("Polygon3D requires at least 3 vertices!");
        }

        this.color = polygon3DStyleSet.getFirstZoomStyle().color;
        this.height = height;

        this.vertices = mapPoses;
        this.holes = holes;

        float centerX = 0;
        float centerY = 0;
        for (ImmutableMapPos point : mapPoses) {
            centerX += point.x;
            centerY += point.y;
        }
        // The centroid's z carries the height, but only its x and y are used for the label.
        this.centroid = new ImmutableMapPos(centerX / mapPoses.size(), centerY / mapPoses.size(), height);
    }

    @Override
    public void calculateInternalPos(Projection proj) {
        this.labelMapPos = proj.toInternal(centroid.x, centroid.y);
        ImmutableMapPos lightDir = Const.LIGHT_DIR;

        List<PolygonPoint> coords = new LinkedList<PolygonPoint>();
        // Each side is 2 triangles * 3 vertices * 3 floats = 18 floats, with 4 colour floats per
        // vertex = 24. n vertices give n sides, including the closing one.
        float[] sideVerts = new float[18 * vertices.size()];
        float[] sideColors = new float[24 * vertices.size()]; // two triangles per side.

        float minDimX = Const.UNIT_SIZE;
        float minDimY = Const.UNIT_SIZE;
        float maxDimX = -Const.UNIT_SIZE;
        float maxDimY = -Const.UNIT_SIZE;

        // Calculate sides
        ImmutableMapPos prevPointInt = null;

        // Runs one step past the last vertex so that the final side joins the last vertex back to
        // vertex 0.
        for (int i = 0; i <= vertices.size(); i++) {
            ImmutableMapPos pointInt = null;

            if (i < vertices.size()) {
                ImmutableMapPos point = vertices.get(i);

                pointInt = proj.toInternal(point.x, point.y);

                // Calc bounding box
                minDimX = Math.min(minDimX, pointInt.x);
                minDimY = Math.min(minDimY, pointInt.y);
                maxDimX = Math.max(maxDimX, pointInt.x);
                maxDimY = Math.max(maxDimY, pointInt.y);

                // Build array of Coordinates
                coords.add(new PolygonPoint(pointInt.x, pointInt.y));
            } else {
                // Close polygon for the last side
                pointInt = new ImmutableMapPos((float) coords.get(0).getX(), (float) coords.get(0).getY());
            }

            // Build array of sides
            if (prevPointInt != null) {
                // Side i-1 joins the previous vertex to this one. z is 1 at the top and 0 at the
                // bottom.
                int vertIdx = 18 * (i - 1);

                // First triangle: previous top (0-2), current bottom (3-5), previous bottom (6-8).
                // The slots are filled out of index order.
                sideVerts[vertIdx] = prevPointInt.x;
                sideVerts[vertIdx + 1] = prevPointInt.y;
                sideVerts[vertIdx + 2] = 1;

                sideVerts[vertIdx + 6] = prevPointInt.x;
                sideVerts[vertIdx + 7] = prevPointInt.y;
                sideVerts[vertIdx + 8] = 0;

                sideVerts[vertIdx + 3] = pointInt.x;
                sideVerts[vertIdx + 4] = pointInt.y;
                sideVerts[vertIdx + 5] = 0;

                // Second triangle: current top (9-11), current bottom (12-14), previous top
                // (15-17).
                sideVerts[vertIdx + 9] = pointInt.x;
                sideVerts[vertIdx + 10] = pointInt.y;
                sideVerts[vertIdx + 11] = 1;

                sideVerts[vertIdx + 15] = prevPointInt.x;
                sideVerts[vertIdx + 16] = prevPointInt.y;
                sideVerts[vertIdx + 17] = 1;

                sideVerts[vertIdx + 12] = pointInt.x;
                sideVerts[vertIdx + 13] = pointInt.y;
                sideVerts[vertIdx + 14] = 0;

                // calc normal
                float normalX = (pointInt.x - prevPointInt.x);
                float normalY = (pointInt.y - prevPointInt.y);

                // Two equal consecutive vertices give zero length here and NaN colours for that
                // side.
                float normalLen = (float) Math.sqrt(normalX * normalX + normalY * normalY);
                normalX = normalX / normalLen;
                normalY = normalY / normalLen;
                // (normalY, -normalX) is the wall's outward normal. With d its dot product with
                // the light direction, light = 0.45 + 0.55 * (1 - d) / 2. So d = 1 gives 0.45, d =
                // 0 gives 0.725 and d = -1 gives 1.0.
                float light = Const.AMBIENT_FACTOR + 0.55f * -(normalY * lightDir.x + -normalX * lightDir.y - 1) / 2;

                int colorIdx = 24 * (i - 1);

                for (int j = 0; j < 6; j++) {
                    int colIdx = colorIdx + j * 4; // 4 color components per vertex
                    sideColors[colIdx + 0] = light * color.r;
                    sideColors[colIdx + 1] = light * color.g;
                    sideColors[colIdx + 2] = light * color.b;
                    // Alpha is not scaled by the light.
                    sideColors[colIdx + 3] = color.a;
                }
            }

            prevPointInt = pointInt;
        }

        // Create polygon
        org.poly2tri.geometry.polygon.Polygon polygon = new org.poly2tri.geometry.polygon.Polygon(coords);

        // Holes
        if (holes != null) {
            for (List<ImmutableMapPos> hole : holes) {
                List<PolygonPoint> hCoords = new LinkedList<PolygonPoint>();
                for (int i = 0; i <= hole.size(); i++) {
                    if (i < hole.size()) {
                        ImmutableMapPos holePoint = hole.get(i);
                        holePoint = proj.toInternal(holePoint.x, holePoint.y);

                        // Calc bounding box
                        minDimX = Math.min(minDimX, holePoint.x);
                        minDimY = Math.min(minDimY, holePoint.y);
                        maxDimX = Math.max(maxDimX, holePoint.x);
                        maxDimY = Math.max(maxDimY, holePoint.y);

                        // Build array of Coordinates
                        hCoords.add(new PolygonPoint(holePoint.x, holePoint.y));
                    } else {
                        new ImmutableMapPos((float) coords.get(0).getX(), (float) coords.get(0).getY());
                    }
                }

                org.poly2tri.geometry.polygon.Polygon holePolygon = new org.poly2tri.geometry.polygon.Polygon(hCoords);
                polygon.addHole(holePolygon);
            }
        }

        Poly2Tri.triangulate(polygon);
        List<DelaunayTriangle> triangles = polygon.getTriangles();

        // 3*3 coords, 32-bits (4 bytes) per single coord
        ByteBuffer vertBB = ByteBuffer.allocateDirect((sideVerts.length + triangles.size() * 3 * 3) * 32 / 8);
        vertBB.order(ByteOrder.nativeOrder());
        vertBuf = vertBB.asFloatBuffer();

        // Colours follow the same order as the vertices, so vertex k and colour k match. The
        // example above gives 96 + 24 = 120 floats.
        ByteBuffer colorBB = ByteBuffer.allocateDirect((sideColors.length + triangles.size() * 3 * 4) * 32 / 8);
        colorBB.order(ByteOrder.nativeOrder());
        colorBuf = colorBB.asFloatBuffer();

        // The same shading formula as the sides, using the light direction's z as d for the roof.
        float topLight = (Const.AMBIENT_FACTOR + 0.55f * -(lightDir.z - 1) / 2);

        // Convert triangles coordinates to VertexBuffer
        for (DelaunayTriangle triangle : triangles) {
            TriangulationPoint[] points = triangle.points;
            vertBuf.put((float) points[0].getX());
            vertBuf.put((float) points[0].getY());
            // Roof vertices sit at z = 1, level with the tops of the side walls.
            vertBuf.put(1);
            vertBuf.put((float) points[1].getX());
            vertBuf.put((float) points[1].getY());
            vertBuf.put(1);
            vertBuf.put((float) points[2].getX());
            vertBuf.put((float) points[2].getY());
            vertBuf.put(1);

            for (int i = 0; i < 3; i++) {
                colorBuf.put(topLight * color.r);
                colorBuf.put(topLight * color.g);
                colorBuf.put(topLight * color.b);
                colorBuf.put(color.a);
            }
        }
        // Sides are appended after the roof, matching the size and order used for the colour
        // buffer.
        vertBuf.put(sideVerts);
        colorBuf.put(sideColors);

        // Both buffers are rewound so readers start at the first float.
        vertBuf.position(0);
        colorBuf.position(0);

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
     * Returns the vertex buffer for this area.
     * </p>
     * 
     * <p>
     * <em>This method is mainly for internal use and should not be called by the user.</em>
     * </p>
     * 
     * @return The coordinate buffer containing the ordered triangle vertices in the internal projection, flattened, triangle vertices in a sequence.
     *         Each coordinate is a float (32-bits, 4 bytes). Each coordinate has 3 elements (x,y,z).
     */
    public FloatBuffer getVertBuf() {
        return vertBuf;
    }

    /**
     * <p>
     * Returns the color buffer for this area.
     * </p>
     * 
     * <p>
     * <em>This method is mainly for internal use and should not be called by the user.</em>
     * </p>
     * 
     * @return The coordinate buffer containing the ordered vertex colours, flattened, triangle vertices in a sequence. Each
     *         coordinate is a float (32-bits, 4 bytes). Each coordinate has 4 elements (r,g,b,a).
     */
    public FloatBuffer getColorBuf() {
        return colorBuf;
    }

    /**
     * Returns the height of the polygon
     * 
     * @return the height of the polygon.
     */
    public float getHeight() {
        return height;
    }
}
