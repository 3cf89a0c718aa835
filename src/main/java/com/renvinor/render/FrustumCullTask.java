/*
 * Chooses which map tiles to draw for the current camera and starts loading the missing ones. run
 * copies the camera state from the map renderer while it is locked, then builds a frustum: either
 * the renderer's own or, when preloading, a deeper one. It walks a tile quadtree from the root,
 * drops nodes outside the frustum and splits nodes near the eye down to the camera's zoom level.
 * It keeps the leaves sorted by distance. For each visible raster layer, every leaf is checked
 * against the texture cache, and a cached ancestor's cut or cached children are drawn instead when
 * the leaf is missing. Missing tiles are decoded from the memory or disk cache or fetched, and
 * each layer receives its new draw list.
 */
package com.renvinor.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.cache.ByteArrayCache;
import com.renvinor.cache.DiskBackedCache;
import com.renvinor.cache.RetrievingTiles;
import com.renvinor.cache.TextureCache;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.TexCoordsQuadTreeNode;
import com.renvinor.components.TileDrawData;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Calculates tiles to be drawn depending on parent quad tree and the rendering frustum. Decides which tiles have to be fetched and which are to be shown.
 */
public final class FrustumCullTask implements Runnable {
    // return more tiles on horizontal directions when panning is seamless
    private static final int PAN_MODIFIER = 1;
    private MapPos eyePos;
    /**
     * The target quadtree depth derived from the eye height; addVisibleNode splits nodes only
     * while their zoom is below it.
     */
    private int zoomLevel;
    private Frustum frustum;
    private MapPos tmpPos;
    private float[] viewMatrix;
    private float[] projectionMatrix;
    private MapPos lookAtPos;
    private MapPos upVector;
    private float cameraTilt;
    private float aspectRatio;
    private float distanceConstant;
    /**
     * The leaves chosen by addVisibleNode, kept in ascending order of scaled distance so that
     * nearer tiles are handled and requested first.
     */
    private List<TileQuadTreeNode> visibleNodes;
    private final ByteArrayCache compressedCache;
    private final DiskBackedCache persistentCache;
    private final CancelableThreadPoolExecutor rasterTaskPool;
    private final RetrievingTiles retrievingTiles;
    private final Layers layers;
    private final Options options;
    /**
     * When false, run waits 400 ms before reading the camera.
     */
    private boolean fastStart;
    private final MapRenderer mapRenderer;
    private final TextureCache textureCache;
    /**
     * A scratch path of child indices that addParentTile records while climbing. It is cleared
     * before each ancestor search.
     */
    private final ArrayList<Integer> nodeIndices;
    /**
     * Its texBuf covers a whole tile texture, and getChild descends to the part of an ancestor's
     * texture that covers a smaller descendant tile.
     */
    private final TexCoordsQuadTreeNode texCoordsRoot;

    public FrustumCullTask(boolean fastStart, Components components, TexCoordsQuadTreeNode texCoordsRoot) {
        this.nodeIndices = new ArrayList<Integer>();
        this.frustum = new Frustum();
        this.tmpPos = new MapPos();
        this.fastStart = fastStart;
        this.texCoordsRoot = texCoordsRoot;
        this.textureCache = components.textureMemoryCache;
        this.compressedCache = components.compressedMemoryCache;
        this.persistentCache = components.persistentCache;
        this.rasterTaskPool = components.rasterTaskPool;
        this.retrievingTiles = components.retrievingTiles;
        this.layers = components.layers;
        this.options = components.options;
        this.mapRenderer = components.mapRenderers.getMapRenderer();
    }

    @Override
    public final void run() {
        if (!fastStart) {
            try {
                // An interrupt only ends this pause early; the pass still runs.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        // fetch matrix and current position
        mapRenderer.setLocked(true);
        // These reads sit between setLocked(true) and setLocked(false) so the matrices, positions
        // and tilt form one consistent set.
        viewMatrix = mapRenderer.getViewMatrix();
        projectionMatrix = mapRenderer.getProjectionMatrix();
        eyePos = mapRenderer.getEyePos();
        lookAtPos = mapRenderer.getTargetPos();
        upVector = mapRenderer.getUpVector();
        // The complement of the renderer's tilt, in degrees, used by the preloading angle math
        // below.
        cameraTilt = 90 - mapRenderer.getTilt();
        aspectRatio = mapRenderer.getAspectRatio();
        mapRenderer.isMoving();
        distanceConstant = mapRenderer.getCameraDistanceConstant();
        mapRenderer.setLocked(false);
        // The natural log of eye height over the distance constant, divided by Const.LOG_E_05; the
        // int cast truncates toward zero.
        zoomLevel = (int) ((float) Math.log(eyePos.z / distanceConstant) / Const.LOG_E_05);
        // Pairs with the endFrame at the end of run.
        mapRenderer.beginFrame();

        if (!options.isPreloading()) {
            frustum.update(projectionMatrix, viewMatrix);
        } else {
            // Preloading ignores the renderer's matrices and builds its own perspective frustum.
            // The far plane is the eye height times the draw distance, and the width comes from
            // the preload field-of-view tangent.
            float far = eyePos.z * options.getDrawDistance();
            float distToCenterAtTilt = eyePos.z / (float) Math.cos((cameraTilt - Const.HALF_FOV_ANGLE_Y) * Const.DEG_TO_RAD);
            float distToCenter = distToCenterAtTilt - Const.MAX_HEIGHT / (float) Math.sin((90 - (cameraTilt - Const.HALF_FOV_ANGLE_Y)) * Const.DEG_TO_RAD);
            // The near distance comes from the tilted view edge, reduced by the Const.MAX_HEIGHT
            // term, and is then held at no less than MIN_NEAR.
            float near = Const.HALF_FOV_COS_Y * distToCenter;
            if (near < Const.MIN_NEAR) { // enforce lower border for near plane
                near = Const.MIN_NEAR;
            }
            float halfFovY = near * options.getHalfPreloadFOVTan();
            float halfFovX = halfFovY * aspectRatio;

            // offset lookAt to see further
            float x = (lookAtPos.x - eyePos.x) / 3;
            float y = (lookAtPos.y - eyePos.y) / 3;
            lookAtPos.setCoords(eyePos.x + x, eyePos.y + y);

            // Starts from zeros with -1 at index 11, the perspective w entry of a column-major
            // OpenGL matrix, before frustumReinitializeM receives the plane bounds.
            projectionMatrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
            this.viewMatrix = new float[16];

            Matrix.setLookAtM(this.viewMatrix, eyePos.x, eyePos.y, eyePos.z, lookAtPos.x, lookAtPos.y, 0, upVector.x, upVector.y, upVector.z);
            Matrix.frustumReinitializeM(this.projectionMatrix, -halfFovX, halfFovX, -halfFovY, halfFovY, near, far);
            frustum.update(projectionMatrix, viewMatrix);
        }

        // A fresh list on each run, so leaves from the previous pass never carry over.
        visibleNodes = new LinkedList<TileQuadTreeNode>();
        boolean isSeamless = options.isSeamlessHorizontalPan();
        // Node 0 is the quadtree root. In seamless mode nodes -1 and +1 also go through the same
        // culling, so the areas to the left and right get tiles too.
        addVisibleNode(new TileQuadTreeNode(0));

        // this is done to load faster areas, which are on the left and right side of
        // the screen during horizontal panning
        if (isSeamless) {
            addVisibleNode(new TileQuadTreeNode(-PAN_MODIFIER));
            addVisibleNode(new TileQuadTreeNode(PAN_MODIFIER));
        }
        // Must follow the traversal, because it reads visibleNodes and the child links made there.
        loadRasterTiles();
        mapRenderer.endFrame();
    }

    private void addVisibleNode(TileQuadTreeNode node) {
        // A node survives only if its zoom is within the supported limit and both its bounding
        // circle and its square intersect the frustum.
        if (node.zoom > Const.MAX_SUPPORTED_ZOOM_LEVEL // limit zoom level
                || !frustum.circleIntersects(node.centerX, node.centerY, node.radius)
                || !frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
            // not visible
            return;
        }

        boolean subdivide = false;
        // Ground-plane distance from the eye to the node centre; height is ignored.
        tmpPos.setCoords(node.centerX - eyePos.x, node.centerY - eyePos.y, 0);
        float distance = tmpPos.getLength2D();

        // subdivide nodes that are close enough and above the target zoom level
        if ((distance * (float) Math.pow(2, node.zoom) < 1000000) && (zoomLevel > node.zoom)) {
            subdivide = true;
        }

        // Children are created even for leaves, because loadRasterTiles draws a leaf's cached
        // children when the leaf itself is missing.
        node.topLeft = new TileQuadTreeNode(node, 0);
        node.topRight = new TileQuadTreeNode(node, 1);
        node.bottomRight = new TileQuadTreeNode(node, 2);
        node.bottomLeft = new TileQuadTreeNode(node, 3);
        if (subdivide) {
            // subdivide
            addVisibleNode(node.topLeft);
            addVisibleNode(node.topRight);
            addVisibleNode(node.bottomRight);
            addVisibleNode(node.bottomLeft);
        } else {
            // add node
            boolean added = false;
            node.distance = distance * (float) Math.pow(2.0, node.zoom);
            // keep the visible nodes sorted by distance
            ListIterator<TileQuadTreeNode> it = visibleNodes.listIterator();
            // Inserts before the first strictly farther node, so nodes at equal distance keep
            // their arrival order.
            while (it.hasNext() && !added) {
                TileQuadTreeNode cur = it.next();
                if (cur.distance > node.distance) {
                    it.previous();
                    it.add(node);
                    added = true;
                }
            }
            if (!added) {
                visibleNodes.add(node);
            }
        }
    }

    private void loadRasterTiles() {
        // Cancels the raster tasks still queued from the previous pass before this pass issues new
        // requests.
        rasterTaskPool.cancelAll();
        List<RasterLayer> rasterLayers = layers.getRasterLayers();

        // arraylist of lists with draw data for each layer
        List<List<TileDrawData>> drawLists = new ArrayList<List<TileDrawData>>();
        // One draw list per layer, sharing index j with rasterLayers. j must advance on every
        // path, including each continue branch, or the lists misalign with their layers.
        for (int j = 0; j < rasterLayers.size(); j++) {
            drawLists.add(new LinkedList<TileDrawData>());
        }

        for (TileQuadTreeNode node : visibleNodes) {
            // process each raster layer
            int j = 0;
            for (RasterLayer rasterLayer : rasterLayers) {
                if (!rasterLayer.isVisible()) {
                    // Skip not visible layers
                    j++;
                    continue;
                }

                List<TileDrawData> drawList = drawLists.get(j);
                // Adding the layer's offset gives the same quadtree node a separate cache key in
                // each layer.
                long id = node.id + rasterLayer.getTileIdOffset();
                int layerId = rasterLayer.getId();

                // A cached tile draws with its whole texture, and the continue skips loading.
                if (textureCache.getTextureId(id) != 0) {
                    // the tile is available from texture cache, add it for drawing
                    drawList.add(new TileDrawData(node.centerX, node.centerY, node.size, id, texCoordsRoot.texBuf));
                    j++;
                    continue;
                } else {
                    // find if the tiles parent is available from the texture
                    // cache, cut it for drawing.
                    long specifiedOffset = rasterLayer.getTileIdOffset();
                    nodeIndices.clear();
                    // Looks for a cached ancestor up to four levels up. When one is found,
                    // drawList already holds the matching cut of that ancestor's texture.
                    boolean skipSubdivision = addParentTile(node, node, 5, layerId, specifiedOffset, drawList);
                    // With no ancestor, any cached children are drawn and uncached quadrants stay
                    // empty.
                    if (!skipSubdivision) {
                        // its another issue if there is no parent tile either,
                        // then just draw all (4) subtiles which are cached
                        long areaId;
                        areaId = node.topLeft.id + specifiedOffset;
                        if (textureCache.peekTextureId(areaId) != 0) {
                            drawList.add(new TileDrawData(node.topLeft.centerX, node.topLeft.centerY, node.topLeft.size, areaId, texCoordsRoot.texBuf));
                        }
                        areaId = node.topRight.id + specifiedOffset;
                        if (textureCache.peekTextureId(areaId) != 0) {
                            drawList.add(new TileDrawData(node.topRight.centerX, node.topRight.centerY, node.topRight.size, areaId, texCoordsRoot.texBuf));
                        }
                        areaId = node.bottomRight.id + specifiedOffset;
                        if (textureCache.peekTextureId(areaId) != 0) {
                            drawList.add(new TileDrawData(node.bottomRight.centerX, node.bottomRight.centerY, node.bottomRight.size, areaId, texCoordsRoot.texBuf));
                        }
                        areaId = node.bottomLeft.id + specifiedOffset;
                        if (textureCache.peekTextureId(areaId) != 0) {
                            drawList.add(new TileDrawData(node.bottomLeft.centerX, node.bottomLeft.centerY, node.bottomLeft.size, areaId, texCoordsRoot.texBuf));
                        }
                    }
                }

                // now, load the actual tile
                byte[] data = compressedCache.get(id);
                if (data == null) {
                    data = persistentCache.get(id);
                }
                if (data == null) {
                    // not cached, fetch the tile from the layer
                    if (!retrievingTiles.contains(id)) {
                        rasterLayer.fetchTile(node);
                    }
                } else {
                    // decompress the tile
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // inScaled false keeps the decoded size equal to the stored image size,
                    // without density scaling.
                    opt.inScaled = false;
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    if (bmp == null) {
                        Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
                    } else {
                        textureCache.add(id, bmp);
                    }
                }
                j++;
            }
        }
        for (TileQuadTreeNode node : visibleNodes) {
            // Runs only after every ancestor search has finished, since addParentTile climbs these
            // links.
            node.parent = null; // drop the parent links
        }

        // add all draw tiles to layers
        int j = 0;
        // Hidden layers keep their previous list rather than receiving an empty one.
        for (RasterLayer rasterLayer : rasterLayers) {
            if (rasterLayer.isVisible()) {
                rasterLayer.setNewVisibleTiles(drawLists.get(j));
            }
            j++;
        }
    }

    // draw the closest cached parent tile (at most maxLevelDiff - 1 levels up), cut to the area of the root node
    private boolean addParentTile(TileQuadTreeNode root, TileQuadTreeNode node, int maxLevelDiff, int cz, long offset, List<TileDrawData> drawList) {
        // With maxLevelDiff 5 it checks up to four ancestors, one per call at 5, 4, 3 and 2. It
        // returns false at 1 or on reaching the root, whose parent is null.
        TileQuadTreeNode parent = node.parent;
        if ((parent == null) || (maxLevelDiff <= 1)) {
            return false;
        }
        long parentId = offset + parent.id;
        boolean found = (textureCache.peekTextureId(parentId) != 0);
        if (!found) {
            // Records this node's quadrant within its parent before climbing one level.
            nodeIndices.add(node.nodeType);
            return addParentTile(root, node.parent, maxLevelDiff - 1, cz, offset, drawList);
        }
        // Starts at node's quadrant in the cached parent, then applies the recorded indices from
        // the top down. Example: if only the grandparent is cached, nodeIndices holds
        // root.nodeType, and the path is getChild(parent-level quadrant) then
        // getChild(root.nodeType), a quarter of a quarter.
        TexCoordsQuadTreeNode parentTexCoordNode = texCoordsRoot.getChild(node.nodeType);
        for (int i = nodeIndices.size() - 1; i >= 0; i--) {
            parentTexCoordNode = parentTexCoordNode.getChild(nodeIndices.get(i));
        }
        // Drawn at the root tile's position and size, using only the cut part of the ancestor
        // texture.
        drawList.add(new TileDrawData(root.centerX, root.centerY, root.size, parentId, parentTexCoordNode.texBuf));
        return true;
    }
}
