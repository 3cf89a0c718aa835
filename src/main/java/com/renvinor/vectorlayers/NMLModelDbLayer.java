/*
 * Shows 3D building models stored as serialized documents in a SpatiaLite buildings table, keyed
 * by footprint. Each calculateVisibleElements call queries the footprints in the view together
 * with their id, origin, model size and rowid. Models built on the previous call are reused by id,
 * and the rest are parsed from their origin and model blob. The call then publishes a new visible
 * list and an unmodifiable id map. It cancels any pending texture task and queues a new one on a
 * one-thread pool with that map. Models that leave the view drop out of the map and are rebuilt if
 * they return.
 */
package com.renvinor.vectorlayers;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.components.MapPos;
import com.renvinor.db.DBLayer;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style2.Document;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.DbNMLTextureFetchTask;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Vector layer that can show 3d buildings loaded from spatialite db.
 * 
 *
 */
public class NMLModelDbLayer extends NMLModelLayer {
    /**
     * Query columns; the returned property map is keyed by these exact strings, so the same
     * expressions are rebuilt when reading values back.
     */
    private static final String ID_COLUMN_NAME = "buildings.id";
    private static final String ORIGIN_COLUMN_NAME = "origin";
    private static final String NMLMODEL_COLUMN_NAME = "nmlmodel";
    private static final String FOLDER_COLUMN_NAME = "folder";
    private static final String BUILDINGS_TABLE_NAME = "buildings";
    private static final String FOOTPRINT_COLUMN_NAME = "footprint";

    /**
     * A single worker whose queue holds at most one waiting task, used only for texture fetching.
     */
    private CancelableThreadPoolExecutor threadPool = new CancelableThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1), new TaskPoolThreadFactory("General"));

    // Settings
    private StyleSet<ModelStyle> styleSet;
    /**
     * Taken from the style set alone; a null styleSet makes the constructor throw when it reads
     * this.
     */
    private int minZoom;
    private int maxObjects;
    /**
     * Passed unchanged, together with maxTextureFootprint, to each texture fetch task.
     */
    private int textureLevel;
    private int maxTextureFootprint;

    // Models map - replaced by an unmodifiable copy on each update
    private Map<Integer, NMLModel> modelMap;

    // DB
    private SpatialLite spatialLite;
    /**
     * Null when the buildings/footprint layer is absent, which makes calculateVisibleElements a
     * no-op.
     */
    private DBLayer dbLayer;

    /**
     * Creates new vector model data layer based on database containing nmlmodels
     * 
     * @param proj
     *            the projection to use
     * @param dbPath
     *            path to db
     * @param maxObjects
     *            maximum number of objects in view
     * @param textureLevel
     *            texture level used when loading model textures
     * @param maxTextureFootPrint
     *            maximum footprint used when loading model textures
     * @param styleSet
     *            the style set for the layer
     */
    public NMLModelDbLayer(Projection proj, String dbPath, int maxObjects, int textureLevel, int maxTextureFootPrint,
            StyleSet<ModelStyle> styleSet) {
        super(proj);
        this.styleSet = styleSet;
        this.minZoom = styleSet.getFirstNonNullZoomStyleZoom();
        this.maxObjects = maxObjects;
        this.textureLevel = textureLevel;
        this.maxTextureFootprint = maxTextureFootPrint;
        // Starts empty so the first lookup by id finds nothing and every model is built.
        modelMap = Collections.unmodifiableMap(new HashMap<Integer, NMLModel>());

        //connect to DB and find the buildings layer
        spatialLite = new SpatialLite(dbPath);
        List<DBLayer> layerList = spatialLite.qrySpatialLayerMetadata();
        for (DBLayer layer : layerList) {
            // Table and geometry column names are fixed here rather than supplied by the caller.
            if (layer.table.compareTo(BUILDINGS_TABLE_NAME) == 0 && layer.geomColumn.compareTo(FOOTPRINT_COLUMN_NAME) == 0) {
                dbLayer = layer;
                break;
            }
        }
        if (dbLayer == null) {
            Log.error("NMLModelDbLayer: Could not find a matching DBLayer!");
        }
    }

    @Override
    public void add(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(NMLModel model) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateVisibleElements(final Envelope envelope, final int zoom) {

        if (dbLayer == null)
            return;

        // Below the threshold the visible list becomes null; the model map and texture task are
        // left as they were.
        if (zoom < minZoom) {
            visibleElementsList = null;
            return;
        }

        //Convert from internal projection, and read data from DB
        MapPos sw = projection.fromInternal((float) envelope.getMinX(), (float) envelope.getMinY());
        MapPos ne = projection.fromInternal((float) envelope.getMaxX(), (float) envelope.getMaxY());

        Envelope wgsEnvelope = new Envelope(sw.x, ne.x, sw.y, ne.y);
        // The origin is fetched as hex WKB with Z dropped, and the blob only as its length plus
        // rowid, so the model bytes are read separately per new model.
        List<Geometry> dbItems = spatialLite.qrySpatiaLiteGeom(wgsEnvelope, maxObjects, dbLayer, new String[] { ID_COLUMN_NAME,
                FOLDER_COLUMN_NAME, "HEX(AsBinary(CastToXY(" + ORIGIN_COLUMN_NAME + ")))", "LENGTH(" + NMLMODEL_COLUMN_NAME + ")",
                dbLayer.table + ".rowid" });

        long time = System.currentTimeMillis();

        //Transform Geometries to NML models
        List<NMLModel> visibleModels = new LinkedList<NMLModel>();

        Map<Integer, NMLModel> modelMapMutable = new HashMap<Integer, NMLModel>();

        for (Geometry currentItem : dbItems) {
            NMLModel m = null; // loop variable
            Map<String, String> props = (Map<String, String>) currentItem.getUserData();
            // A missing or non-numeric id throws NumberFormatException, which is not caught here.
            Integer id = Integer.parseInt(props.get(ID_COLUMN_NAME));
            // Looked up in the map published by the previous call, so only models still in view
            // carry over.
            m = modelMap.get(id);
            if (m != null) {
                // model already exists
                m.setActiveStyle(zoom);
                visibleModels.add(m);
                modelMapMutable.put(id, m);
                continue;
            }            
            // create model

            // model origin is taken from properties
            MapPos newPos;
            Geometry orig;
            try {
                // Hex text is decoded to bytes and parsed as WKB; only a parse failure is caught,
                // and it skips this model.
                byte[] data = Utils.hexStringToByteArray(props.get("HEX(AsBinary(CastToXY(" + ORIGIN_COLUMN_NAME + ")))"));
                orig = (new WKBReader()).read(data);
            } catch (ParseException e) {
                Log.error("NMLModelDbLayer: Failed to read model origin! " + e.getMessage());
                continue;
            }
            // The first coordinate of the parsed origin becomes the model position.
            newPos = new MapPos((float) orig.getCoordinate().x, (float) orig.getCoordinate().y);

            List<MapPos> boundingBox = new LinkedList<MapPos>();
            // The footprint geometry's coordinates become the model's bounding box points.
            for (Coordinate coord : currentItem.getCoordinates()) {
                boundingBox.add(new MapPos((float) coord.x, (float) coord.y));
            }

            // model - read model data from db
            long rowid = Long.parseLong(props.get(dbLayer.table + ".rowid"));
            int dataLength = Integer.parseInt(props.get("LENGTH(" + NMLMODEL_COLUMN_NAME + ")"));

            // Reads dataLength bytes from offset 0 of the model blob in that row.
            byte[] modelData = spatialLite.readBlob(BUILDINGS_TABLE_NAME, NMLMODEL_COLUMN_NAME, rowid, 0, dataLength);

            Document nmlModelDoc;
            try {
                // A blob that is not a valid Document is logged and skipped, and the loop goes on.
                nmlModelDoc = Document.parseFrom(modelData);
            } catch (InvalidProtocolBufferException e) {
                Log.error("NMLModelDbLayer: Failed to load model! " + e.getMessage());
                continue;
            }

            // The folder value, when present, becomes the click label text.
            String clickText = props.get(FOLDER_COLUMN_NAME);
            NMLModel newModel = new NMLModel(newPos, boundingBox, clickText != null ? new DefaultLabel(clickText, "")
                    : null, styleSet, nmlModelDoc, null);

            newModel.calculateInternalPos(projection);
            newModel.setActiveStyle(zoom);

            visibleModels.add(newModel);
            modelMapMutable.put(id, newModel);
        }
        time = System.currentTimeMillis() - time;
        Log.debug("NMLModelDbLayer: Create time " + time + "ms");

        visibleElementsList = visibleModels;
        // Published after the visible list; the texture task gets this unmodifiable map.
        modelMap = Collections.unmodifiableMap(modelMapMutable);

        // load model textures from db through separate task
        threadPool.cancelAll();
        threadPool.execute(new DbNMLTextureFetchTask(spatialLite, components, modelMap, textureLevel, maxTextureFootprint));
    }


}
