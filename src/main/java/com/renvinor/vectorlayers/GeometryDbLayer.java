/*
 * Reads points, lines and polygons from a SpatiaLite table for the current view and turns them
 * into renderable geometry. The constructor takes a zoom threshold from the given style sets, then
 * finds the matching table and geometry column in the database metadata. calculateVisibleElements
 * converts the view envelope out of the internal projection and queries at most maxObjects rows.
 * It converts each row into points, per-segment lines or polygons, then replaces
 * visibleElementsList with the new list. Direct add and remove are rejected, so the layer's
 * contents come only from the database.
 */
package com.renvinor.vectorlayers;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.db.DBLayer;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.Line;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Vector layer, containing points, lines and polygons, from spatialite database
 * 
 *
 */
public class GeometryDbLayer extends GeometryLayer {

    /**
     * Column names passed with every query; their values come back as each geometry's user data,
     * which is attached to every element built from it.
     */
    private String[] userColumns;

    // Styles
    private StyleSet<PointStyle> pointStyleSet;
    private StyleSet<LineStyle> lineStyleSet;
    private StyleSet<PolygonStyle> polygonStyleSet;

    // Settings
    private int maxObjects;
    /**
     * Zoom below which calculateVisibleElements sets the visible list to null without querying;
     * set from the style sets in the constructor and left at 0 if the point style set is null.
     */
    private int minZoom;

    // DB
    private SpatialLite spatialLite;
    /**
     * Metadata entry matched in the constructor; it stays null when nothing matches, and then
     * calculateVisibleElements returns at once and leaves the visible list as it was.
     */
    private DBLayer dbLayer;

    /**
     * Creates a new vector data layer with given path to db, layer name and
     * geometry column name
     * 
     * @param proj
     *            Projection to use
     * @param dbPath
     *            String path to db
     * @param layerName
     *            String Name of the layer in db
     * @param geomColumnName
     *            String Name of geometry column in db layer
     * @param dataColumnNames
     *            List of data columns (for names)
     * @param maxObjects
     *            the maximum number of objects to read from db
     */
    public GeometryDbLayer(Projection proj, String dbPath, String layerName, String geomColumnName,
            String[] dataColumnNames, int maxObjects, StyleSet<PointStyle> pointStyleSet,
            StyleSet<LineStyle> lineStyleSet, StyleSet<PolygonStyle> polygonStyleSet) {

        super(proj);
        userColumns = dataColumnNames;
        this.pointStyleSet = pointStyleSet;
        this.lineStyleSet = lineStyleSet;
        this.polygonStyleSet = polygonStyleSet;
        this.maxObjects = maxObjects;
        if (pointStyleSet != null) {
            minZoom = pointStyleSet.getFirstNonNullZoomStyleZoom();
        }
        if (lineStyleSet != null) {
            // Line and polygon style sets can only lower the threshold, so point styles starting
            // at zoom 14 and polygon styles starting at zoom 10 give minZoom 10.
            if (lineStyleSet.getFirstNonNullZoomStyleZoom() < minZoom) {
                minZoom = lineStyleSet.getFirstNonNullZoomStyleZoom();
            }
        }
        if (polygonStyleSet != null) {
            if (polygonStyleSet.getFirstNonNullZoomStyleZoom() < minZoom) {
                minZoom = polygonStyleSet.getFirstNonNullZoomStyleZoom();
            }
        }

        //connect to DB and find the matching layer
        spatialLite = new SpatialLite(dbPath);
        List<DBLayer> list = spatialLite.qrySpatialLayerMetadata();
        for (DBLayer layer : list) {
            // Both table and geometry column must be exactly equal; the first matching entry wins.
            if (layer.table.compareTo(layerName) == 0 && layer.geomColumn.compareTo(geomColumnName) == 0) {
                dbLayer = layer;
                break;
            }
        }
        if (dbLayer == null) {
            // Construction still succeeds after this, leaving a layer that never shows anything.
            Log.error("SpatialiteLayer: Could not find a matching layer " + layerName + "." + geomColumnName);
        }
    }

    public void add(com.vividsolutions.jts.geom.Geometry geometry) {
        throw new UnsupportedOperationException();
    }

    public void remove(com.vividsolutions.jts.geom.Geometry g) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateVisibleElements(final Envelope envelope, final int zoom) {

        if (dbLayer == null)
            return;
        // Below the threshold the list becomes null rather than empty, so getVisibleElements
        // returns null and no query is made.
        if (zoom < minZoom) {
            visibleElementsList = null;
            return;

        }

        //Convert from internal projection, and read data from DB
        MapPos sw = projection.fromInternal((float) envelope.getMinX(), (float) envelope.getMinY());
        MapPos ne = projection.fromInternal((float) envelope.getMaxX(), (float) envelope.getMaxY());

        // The converted corners form the query envelope; JTS Envelope takes x1, x2, y1, y2, so the
        // order is minX, maxX, minY, maxY.
        Envelope wgsEnvelope = new Envelope(sw.x, ne.x, sw.y, ne.y);
        List<Geometry> dbItems = spatialLite.qrySpatiaLiteGeom(wgsEnvelope, maxObjects, dbLayer, userColumns);

        //Transform Geometries to Renvinor Geometries
        List<com.renvinor.geometry.Geometry> list = new LinkedList<com.renvinor.geometry.Geometry>();
        for (Geometry dbItem : dbItems) {

            if (dbItem instanceof Point) {
                //Handle DB points
                Coordinate orig = dbItem.getCoordinate();
                // Database coordinates are narrowed to float and stay in the projection's own
                // coordinates until calculateInternalPos converts them.
                ImmutableMapPos newPos = new ImmutableMapPos((float) orig.x, (float) orig.y);
                com.renvinor.geometry.Point pp = new com.renvinor.geometry.Point(newPos, null, pointStyleSet,
                        dbItem.getUserData());

                // The internal position is computed before the style for the current zoom is
                // chosen, and then the element is collected.
                pp.calculateInternalPos(projection);
                pp.setActiveStyle(zoom);
                list.add(pp);
            } else if ((dbItem instanceof LineString) || (dbItem instanceof MultiLineString)) {
                //handle DB lines, one Line per segment
                for (int i = 0; i < dbItem.getNumGeometries(); i++) {
                    // A LineString reports one geometry, itself, so the same loop handles both
                    // single and multi lines.
                    Geometry line = dbItem.getGeometryN(i);
                    // Each consecutive coordinate pair becomes its own two-point Line sharing the
                    // source's user data, so a 4-point line yields 3 Line elements and a line with
                    // fewer than 2 points yields none.
                    for (int j = 1; j < line.getCoordinates().length; j++) {
                        Coordinate coordA = ((LineString) line).getCoordinateN(j - 1);
                        Coordinate coordB = ((LineString) line).getCoordinateN(j);
                        List<ImmutableMapPos> coords = new LinkedList<ImmutableMapPos>();
                        coords.add(new ImmutableMapPos((float) coordA.x, (float) coordA.y));
                        coords.add(new ImmutableMapPos((float) coordB.x, (float) coordB.y));
                        Line ls = new Line(coords, null, lineStyleSet, dbItem.getUserData());

                        ls.calculateInternalPos(projection);
                        ls.setActiveStyle(zoom);
                        list.add(ls);
                    }
                }

            } else if (dbItem instanceof MultiPolygon || dbItem instanceof Polygon) {
                // Each member of a MultiPolygon becomes its own Polygon: its shell, and each
                // interior ring as a hole.
                for (int i = 0; i < dbItem.getNumGeometries(); i++) {
                    // A plain Polygon reports one geometry, itself, so single polygons and
                    // MultiPolygon members share this path.
                    Polygon polygon = (Polygon) dbItem.getGeometryN(i);
                    Vector<ImmutableMapPos> coords = new Vector<ImmutableMapPos>();
                    // The outer ring's coordinates, including the closing point that repeats the
                    // first, become the shell.
                    for (Coordinate coordn : polygon.getExteriorRing().getCoordinates()) {
                        coords.add(new ImmutableMapPos((float) coordn.x, (float) coordn.y));
                    }
                    List<List<ImmutableMapPos>> holes = new LinkedList<List<ImmutableMapPos>>();
                    for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                        List<ImmutableMapPos> hole = new LinkedList<ImmutableMapPos>();
                        for (Coordinate coordn : polygon.getInteriorRingN(h).getCoordinates()) {
                            hole.add(new ImmutableMapPos((float) coordn.x, (float) coordn.y));
                        }
                        holes.add(hole);
                    }
                    com.renvinor.geometry.Polygon tmpPolygon = new com.renvinor.geometry.Polygon(coords, holes, null,
                            polygonStyleSet, dbItem.getUserData());
                    try {
                        // Conversion can throw when triangulation fails; only that polygon is
                        // dropped, and later members and items are still processed.
                        tmpPolygon.calculateInternalPos(projection);
                    } catch (RuntimeException e) {
                        Log.error("GeometryDbLayer: Failed to triangulate! " + e.getMessage());
                        // just ignore - no list.add()
                        continue;
                    }
                    tmpPolygon.setActiveStyle(zoom);
                    list.add(tmpPolygon);
                }
            }
        }
        // The whole list is replaced; geometry types other than the three handled above are
        // skipped silently.
        visibleElementsList = list;
    }

}
