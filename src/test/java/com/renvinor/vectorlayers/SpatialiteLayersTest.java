/*
 * Builds one SpatiaLite file for the class in a temporary folder, then queries it through
 * GeometryDbLayer and NMLModelDbLayer with envelopes in internal coordinates. createDb loads
 * mod_spatialite and fills the table geo with a point, a three-vertex line, a square with a square
 * hole and a far point. It fills buildings with two copies of DocumentTest.model placed at 1 km
 * and 50 km, and textures with three brick levels for model 7 only. The tests check filtering by
 * envelope, the element types produced, the polygon outline, model placement, the texture levels
 * loaded, style changes with zoom and a raised model's transform.
 */
package com.renvinor.vectorlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.renvinor.components.Components;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style2.DocumentTest;
import com.renvinor.style2.Texture;
import com.vividsolutions.jts.geom.Envelope;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpatialiteLayersTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static String dbPath;
    private final Projection proj = new EPSG3857();

    /** A SpatiaLite file: table geo (points, a line, a polygon) and buildings (NML models) with their textures. */
    @BeforeClass
    public static void createDb() throws Exception {
        dbPath = folder.newFile("test.sqlite").getPath();
        SQLiteConfig config = new SQLiteConfig();
        // Enabled before the connection is made, for the load_extension call below.
        config.enableLoadExtension(true);
        Connection db = config.createConnection("jdbc:sqlite:" + dbPath);
        Statement s = db.createStatement();
        s.execute("SELECT load_extension('mod_spatialite')");
        s.execute("SELECT InitSpatialMetadata(1)");
        s.execute("CREATE TABLE geo (name TEXT)");
        s.execute("SELECT AddGeometryColumn('geo', 'geom', 3857, 'GEOMETRY', 'XY')");
        // The summit at 50 km lies outside the first query box and is the only row in neither.
        s.execute("INSERT INTO geo VALUES ('spring', GeomFromText('POINT(1000 1000)', 3857)),"
                + " ('path', GeomFromText('LINESTRING(2000 2000, 3000 3000, 4000 2000)', 3857)),"
                + " ('lake', GeomFromText('POLYGON((0 0, 4000 0, 4000 4000, 0 4000, 0 0),"
                + " (1000 1000, 3000 1000, 3000 3000, 1000 3000, 1000 1000))', 3857)),"
                + " ('summit', GeomFromText('POINT(50000 50000)', 3857))");
        s.execute("CREATE TABLE buildings (id INTEGER, folder TEXT, nmlmodel BLOB)");
        s.execute("SELECT AddGeometryColumn('buildings', 'origin', 3857, 'POINT', 'XYZ')");
        s.execute("SELECT AddGeometryColumn('buildings', 'footprint', 3857, 'POLYGON', 'XY')");
        s.execute("CREATE TABLE textures (model_id INTEGER, texture_id TEXT, level INTEGER, nmltexture BLOB)");
        // The six numeric parameters get the same x, so origin is (x + 1000, x + 1000) and the
        // footprint runs from x to x + 2000 on both axes; for id 8 that is origin (51000, 51000)
        // in a box 50000 to 52000.
        PreparedStatement building = db.prepareStatement("INSERT INTO buildings VALUES (?, ?, ?,"
                + " MakePointZ(? + 1000, ? + 1000, 0, 3857), BuildMbr(?, ?, ? + 2000, ? + 2000, 3857))");
        for (int id = 7; id <= 8; id++) {
            int x = id == 7 ? 1000 : 50000;
            building.setInt(1, id);
            building.setString(2, "House " + id);
            building.setBytes(3, DocumentTest.model());
            for (int i = 4; i <= 9; i++) {
                building.setInt(i, x);
            }
            building.execute();
        }
        // Textures exist only for model 7, the one near the origin.
        PreparedStatement texture = db.prepareStatement("INSERT INTO textures VALUES (7, 'brick', ?, ?)");
        for (int level = 0; level <= 2; level++) {
            texture.setInt(1, level);
            // 4 >> level gives levels of 4, 2 and 1 pixels a side.
            texture.setBytes(2, DocumentTest.texture("brick", 4 >> level));
            texture.execute();
        }
        db.close();
    }

    /** The internal envelope of a box in km of the projection. */
    private Envelope internal(float x1, float y1, float x2, float y2) {
        ImmutableMapPos a = proj.toInternal(x1 * 1000, y1 * 1000);
        ImmutableMapPos b = proj.toInternal(x2 * 1000, y2 * 1000);
        // JTS Envelope takes x1, x2, y1, y2.
        return new Envelope(a.x, b.x, a.y, b.y);
    }

    @Test
    public void geometryDbLayerGivesElementsInEnvelope() {
        GeometryDbLayer layer = new GeometryDbLayer(proj, dbPath, "geo", "geom", new String[] { "name" }, 100,
                new StyleSet<PointStyle>(PointStyle.builder().build()), new StyleSet<LineStyle>(LineStyle.builder().build()),
                new StyleSet<PolygonStyle>(PolygonStyle.builder().build()));

        // The box from -1 to 5 km at zoom 10 holds the spring, the path and the lake.
        layer.calculateVisibleElements(internal(-1, -1, 5, 5), 10);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (VectorElement e : layer.getVisibleElements()) {
            String key = e.getClass().getSimpleName();
            // Counts elements by class name, so the map below checks both types and numbers.
            counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
            if (e instanceof Polygon) {
                // The lake's hole is a hole, not part of its outline: that stays the square's 16 km
                float outline = 0;
                for (EdgeInfo edge : ((Polygon) e).getEdgeInfo()) {
                    outline += edge.length;
                }
                // The internal length of 1 km along x; the four 4 km sides make 16 km.
                float km = proj.toInternal(1000, 0).x - proj.toInternal(0, 0).x;
                assertEquals(16 * km, outline, km * 1e-3);
            }
        }
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("Point", 1);
        expected.put("Line", 2); // one Line per segment
        expected.put("Polygon", 1);
        assertEquals(expected, counts);
        // The spring is the first element the layer gives.
        Point spring = (Point) layer.getVisibleElements().get(0);
        assertEquals(proj.toInternal(1000, 1000).x, spring.getMapPos().x, 0);

        // Nothing lies between 10 and 20 km, so the list is empty.
        layer.calculateVisibleElements(internal(10, 10, 20, 20), 10);
        assertEquals(0, layer.getVisibleElements().size());
    }

    @Test
    public void nmlModelDbLayerGivesModelsWithTextures() throws Exception {
        // The 2x2 brick level takes 21 bytes with its mip levels, over this budget of 10
        StyleSet<ModelStyle> styles = new StyleSet<ModelStyle>(ModelStyle.builder().build());
        ModelStyle near = ModelStyle.builder().build();
        // A style from zoom 12 on, checked when the zoom changes below.
        styles.setZoomStyle(12, near);
        NMLModelDbLayer layer = new NMLModelDbLayer(proj, dbPath, 10, 0, 10, styles);
        new Components().layers.addLayer(layer);

        // The box from 40 to 60 km holds only model 8, with origin at 51 km.
        layer.calculateVisibleElements(internal(40, 40, 60, 60), 10);
        List<NMLModel> models = layer.getVisibleElements();
        assertEquals(1, models.size());
        NMLModel model = models.get(0);
        assertEquals(proj.toInternal(51000, 51000).x, model.getMapPos().x, 0);
        assertEquals("brick", model.getBaseModel().getLabelsList().get(0).getName());
        // The envelope's top is the footprint's at 52 km, not the origin's.
        assertEquals(proj.toInternal(52000, 52000).y, (float) model.getEnvelope().getMaxY(), 0);

        layer.calculateVisibleElements(internal(0, 0, 5, 5), 10);
        model = layer.getVisibleElements().get(0);
        // Model 7's origin is 1000 + 1000 = 2000 on y.
        assertEquals(proj.toInternal(2000, 2000).y, model.getMapPos().y, 0);
        // Textures load after the query, so the test polls up to 100 times 20 ms for them.
        for (int i = 0; i < 100 && model.getMipChainMap().isEmpty(); i++) {
            Thread.sleep(20);
        }
        NMLModel.MipChain chain = model.getMipChainMap().get("brick");
        assertEquals(2, chain.getMaxLevel());
        // Only level 2 is in the chain, so the loop below runs once, at index 0 of getTextures.
        assertEquals(2, chain.getMinLevel());
        for (int level = chain.getMinLevel(); level <= 2; level++) {
            Texture texture = chain.getTextures().get(level - chain.getMinLevel());
            assertEquals(chain.getLevelSize(level), texture.getWidth());
        }

        // Zoomed in, the same model takes the style of the new zoom
        layer.calculateVisibleElements(internal(0, 0, 5, 5), 12);
        // The same object is given again, so the style change happens on the existing model.
        assertSame(model, layer.getVisibleElements().get(0));
        assertSame(near, model.getActiveStyle());

        // A model placed at a height keeps it in its world transform
        NMLModel raised = new NMLModel(new MapPos(1000, 1000, 50), new LinkedList<MapPos>(), null, styles,
                model.getBaseModel(), null);
        // The world transform is read only after this call with the projection.
        raised.calculateInternalPos(proj);
        // Entry 14 of the projection's matrix for (1000, 1000, 50) must equal the same entry of
        // the model's world transform.
        assertEquals(proj.internalTransformationMatrix(1000, 1000, 50)[14], raised.getWorldTransform()[14], 0);
    }
}
