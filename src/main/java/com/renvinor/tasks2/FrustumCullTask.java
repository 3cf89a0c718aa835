/*
 * Updates each visible raster layer's tile list by culling a quadtree of map tiles against the
 * camera frustum. run reads camera state from the renderer and derives an integer zoom level. It
 * builds the frustum either from the renderer's matrices or, when preloading, from a wider look-at
 * frustum of its own. collectNode walks the tree from one or three roots, splitting nodes that are
 * near enough and shallower than the zoom level, and keeps the leaves in visibleNodes sorted by
 * distance. fetchVisibleTiles then turns those leaves into per-layer draw entries from cached
 * textures, or from cached ancestors or children as fallbacks, and starts loading tiles that are
 * missing.
 */
package com.renvinor.tasks2;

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
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.render.MapRenderer;
import com.renvinor.layers.Layers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class FrustumCullTask implements Runnable {
    /**
     * Child-type path recorded by addAncestorTile while it climbs. It is shared across calls, so
     * fetchVisibleTiles clears it before each climb.
     */
    private final ArrayList<Integer> nodeTypeStack;
    private final ByteArrayCache compressedCache;
    private final DiskBackedCache persistentCache;
    private final Layers layers;
    private final MapRenderer mapRenderer;
    private final Options options;
    private final RetrievingTiles retrievingTiles;
    private final CancelableThreadPoolExecutor rasterTaskPool;
    private final TexCoordsQuadTreeNode texCoordsRoot;
    private final TextureCache textureCache;
    /**
     * When false, run waits 400 ms before reading the camera.
     */
    private boolean fastStart;
    private float aspectRatio;
    private float[] projectionMatrix;
    private MapPos cameraPos;
    private MapPos targetPos;
    private MapPos upVector;
    private float tiltAngle;
    private Frustum frustum;
    private float distanceConstant;
    private float[] viewMatrix;
    private int zoomLevel;
    /**
     * Leaves chosen by collectNode in ascending distance order; a new list is built on every run.
     */
    private List<TileQuadTreeNode> visibleNodes;
    /**
     * Scratch vector reused by collectNode for the node-to-camera offset, so no vector is
     * allocated per node.
     */
    private MapPos tempPos;

    public FrustumCullTask(final boolean fastStart, final Components components, final TexCoordsQuadTreeNode texCoordsRoot) {
        this.nodeTypeStack = new ArrayList<Integer>();
        this.frustum = new Frustum();
        this.tempPos = new MapPos();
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

    /**
     * Culls node, then either recurses into its four children or inserts it into visibleNodes. A
     * node is kept only if both the circle test and the square test hit the frustum.
     */
    private void collectNode(final TileQuadTreeNode node) {
        if (node.zoom > Const.MAX_SUPPORTED_ZOOM_LEVEL) {
            return;
        }
        if (!this.frustum.circleIntersects(node.centerX, node.centerY, node.radius) || !this.frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
            return;
        }
        this.tempPos.setCoords(node.centerX - this.cameraPos.x, node.centerY - this.cameraPos.y, 0.0f);
        final float planarDistance = this.tempPos.getLength2D();
        // The 2D distance from node centre to camera is scaled by 2^zoom. For example, at zoom 2
        // an offset of 200000 gives 800000, under the 1000000 limit, so the node splits if
        // zoomLevel exceeds 2. At zoom 3 the same offset gives 1600000, and the node stays a leaf.
        final float distance = (float) Math.pow(2.0, node.zoom) * planarDistance;
        final boolean subdivide = distance < 1000000.0f && this.zoomLevel > node.zoom;
        // Children are created even for leaves, because fetchVisibleTiles reads them for its
        // cached-child fallback.
        node.topLeft = new TileQuadTreeNode(node, 0);
        node.topRight = new TileQuadTreeNode(node, 1);
        node.bottomRight = new TileQuadTreeNode(node, 2);
        node.bottomLeft = new TileQuadTreeNode(node, 3);
        if (subdivide) {
            this.collectNode(node.topLeft);
            this.collectNode(node.topRight);
            this.collectNode(node.bottomRight);
            this.collectNode(node.bottomLeft);
        }
        else {
            // Keep the visible node list sorted by distance
            node.distance = distance;
            boolean inserted = false;
            final ListIterator<TileQuadTreeNode> iterator = this.visibleNodes.listIterator();
            while (iterator.hasNext() && !inserted) {
                final TileQuadTreeNode next = iterator.next();
                // Inserts before the first node that is farther. Nodes at equal distance keep
                // their arrival order, and on an empty list or for the farthest node the loop ends
                // and the node is appended.
                if (next.distance > distance) {
                    // Steps back so that add places node ahead of the farther node rather than
                    // after it.
                    iterator.previous();
                    iterator.add(node);
                    inserted = true;
                }
            }
            if (!inserted) {
                this.visibleNodes.add(node);
            }
        }
    }

    /**
     * Rebuilds the per-layer draw lists from visibleNodes. Pending raster tasks are cancelled
     * before any new fetch is requested.
     */
    private void fetchVisibleTiles() {
        this.rasterTaskPool.cancelAll();
        final List<RasterLayer> rasterLayers = this.layers.getRasterLayers();
        // One list per raster layer, matched by position in the layer list. A hidden layer's list
        // stays empty and is never handed over.
        final List<List<TileDrawData>> newVisibleTileLists = new ArrayList<List<TileDrawData>>();
        for (int i = 0; i < rasterLayers.size(); ++i) {
            newVisibleTileLists.add(new LinkedList<TileDrawData>());
        }
        for (final TileQuadTreeNode node : this.visibleNodes) {
            int layerIndex = 0;
            for (final RasterLayer layer : rasterLayers) {
                if (!layer.isVisible()) {
                    ++layerIndex;
                }
                else {
                    final List<TileDrawData> tileList = newVisibleTileLists.get(layerIndex);
                    // Each layer's ids are the node id shifted by that layer's offset, so the
                    // single texture cache can hold tiles of every layer.
                    final long tileId = layer.getTileIdOffset() + node.id;
                    final int layerId = layer.getId();
                    // A cached texture of the node's own tile is drawn whole, using the root
                    // texture coordinates.
                    if (this.textureCache.getTextureId(tileId) != 0) {
                        tileList.add(new TileDrawData(node.centerX, node.centerY, node.size, tileId, this.texCoordsRoot.texBuf));
                    }
                    else {
                        final long tileIdOffset = layer.getTileIdOffset();
                        this.nodeTypeStack.clear();
                        // Without a cached ancestor, fall back to any cached children
                        if (!this.addAncestorTile(node, node, 5, layerId, tileIdOffset, tileList)) {
                            // Each of the four children whose texture is cached is drawn at that
                            // child's own centre and size.
                            final long topLeftId = tileIdOffset + node.topLeft.id;
                            if (this.textureCache.peekTextureId(topLeftId) != 0) {
                                tileList.add(new TileDrawData(node.topLeft.centerX, node.topLeft.centerY, node.topLeft.size, topLeftId, this.texCoordsRoot.texBuf));
                            }
                            final long topRightId = tileIdOffset + node.topRight.id;
                            if (this.textureCache.peekTextureId(topRightId) != 0) {
                                tileList.add(new TileDrawData(node.topRight.centerX, node.topRight.centerY, node.topRight.size, topRightId, this.texCoordsRoot.texBuf));
                            }
                            final long bottomRightId = tileIdOffset + node.bottomRight.id;
                            if (this.textureCache.peekTextureId(bottomRightId) != 0) {
                                tileList.add(new TileDrawData(node.bottomRight.centerX, node.bottomRight.centerY, node.bottomRight.size, bottomRightId, this.texCoordsRoot.texBuf));
                            }
                            final long bottomLeftId = tileIdOffset + node.bottomLeft.id;
                            if (this.textureCache.peekTextureId(bottomLeftId) != 0) {
                                tileList.add(new TileDrawData(node.bottomLeft.centerX, node.bottomLeft.centerY, node.bottomLeft.size, bottomLeftId, this.texCoordsRoot.texBuf));
                            }
                        }
                        // The node's own tile is looked up even when a fallback was drawn: the
                        // compressed memory cache first, then the disk cache.
                        byte[] tileData = this.compressedCache.get(tileId);
                        if (tileData == null) {
                            tileData = this.persistentCache.get(tileId);
                        }
                        if (tileData == null) {
                            // A fetch is requested only if the tile is not already being
                            // retrieved, so the same tile is not requested twice.
                            if (!this.retrievingTiles.contains(tileId)) {
                                layer.fetchTile(node);
                            }
                        }
                        else {
                            final BitmapFactory.Options opts = new BitmapFactory.Options();
                            // With inScaled false, the bitmap keeps its stored pixel size and is
                            // not scaled for screen density.
                            opts.inScaled = false;
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(tileData, 0, tileData.length, opts);
                            if (bitmap == null) {
                                Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
                            }
                            else {
                                // The decoded texture is only cached here. It is not added to this
                                // pass's list, so a later cull draws it.
                                this.textureCache.add(tileId, bitmap);
                            }
                        }
                    }
                    ++layerIndex;
                }
            }
        }
        // Parent links are cleared only after every layer has been processed, because
        // addAncestorTile climbs them.
        final Iterator<TileQuadTreeNode> nodeIterator = this.visibleNodes.iterator();
        while (nodeIterator.hasNext()) {
            nodeIterator.next().parent = null;
        }
        int layerIndex = 0;
        for (final RasterLayer layer : rasterLayers) {
            if (layer.isVisible()) {
                layer.setNewVisibleTiles(newVisibleTileLists.get(layerIndex));
            }
            ++layerIndex;
        }
    }

    // Walks up the tree to a cached ancestor texture and draws the matching part of it
    private boolean addAncestorTile(final TileQuadTreeNode originalNode, TileQuadTreeNode node, int maxLevel, final int layerId, final long idOffset, final List<TileDrawData> tileList) {
        // The pre-decrement allows at most four ancestors: with maxLevel 5 the test sees 4, 3, 2
        // and 1, and stops at 0.
        while (node.parent != null && --maxLevel > 0) {
            final long cachedTileId = idOffset + node.parent.id;
            if (this.textureCache.peekTextureId(cachedTileId) != 0) {
                // The path is rebuilt from the ancestor downward: first the child type just below
                // the cached ancestor, then the recorded types from the top of the stack down to
                // originalNode. For example, if the original is child 2 of a node that is child 1
                // of the cached grandparent, the stack holds 2 and the lookup is getChild(1), then
                // getChild(2).
                TexCoordsQuadTreeNode texCoordNode = this.texCoordsRoot.getChild(node.nodeType);
                for (int idx = this.nodeTypeStack.size() - 1; idx >= 0; --idx) {
                    texCoordNode = texCoordNode.getChild(this.nodeTypeStack.get(idx));
                }
                // Drawn at originalNode's position and size with that sub-rectangle's coordinates,
                // so only the ancestor's matching part covers this node.
                tileList.add(new TileDrawData(originalNode.centerX, originalNode.centerY, originalNode.size, cachedTileId, texCoordNode.texBuf));
                return true;
            }
            this.nodeTypeStack.add(node.nodeType);
            node = node.parent;
        }
        return false;
    }

    @Override
    public final void run() {
        // The wait happens only without fastStart. An interrupt ends the wait early, and the
        // cull still runs.
        if (!this.fastStart) {
            try {
                Thread.sleep(400L);
            }
            catch (InterruptedException ex) {}
        }
        // All camera state is read between setLocked(true) and setLocked(false).
        this.mapRenderer.setLocked(true);
        this.viewMatrix = this.mapRenderer.getViewMatrix();
        this.projectionMatrix = this.mapRenderer.getProjectionMatrix();
        this.cameraPos = this.mapRenderer.getEyePos();
        this.targetPos = this.mapRenderer.getTargetPos();
        this.upVector = this.mapRenderer.getUpVector();
        // tiltAngle holds 90 minus the renderer's tilt.
        this.tiltAngle = 90.0f - this.mapRenderer.getTilt();
        this.aspectRatio = this.mapRenderer.getAspectRatio();
        this.mapRenderer.isMoving();
        this.distanceConstant = this.mapRenderer.getCameraDistanceConstant();
        this.mapRenderer.setLocked(false);
        // The zoom level is the natural log of camera height over the distance constant, divided
        // by Const.LOG_E_05, then truncated toward zero by the int cast. collectNode only splits
        // nodes shallower than this level.
        this.zoomLevel = (int)((float)Math.log(this.cameraPos.z / this.distanceConstant) / Const.LOG_E_05);
        // beginFrame here pairs with endFrame, which runs after the tile lists are handed over.
        this.mapRenderer.beginFrame();
        if (!this.options.isPreloading()) {
            this.frustum.update(this.projectionMatrix, this.viewMatrix);
        }
        else {
            // Build a wider frustum for preloading tiles around the view
            final float far = this.cameraPos.z * this.options.getDrawDistance();
            final float pitch = this.tiltAngle - Const.HALF_FOV_ANGLE_Y;
            // Since sin(90 - pitch) equals cos(pitch), this is camera height minus
            // Const.MAX_HEIGHT, divided by cos(pitch): the slant distance along the pitched ray
            // down to that height.
            final float distToCenter = (this.cameraPos.z / (float)Math.cos(pitch * Const.DEG_TO_RAD)) - Const.MAX_HEIGHT / (float)Math.sin((90.0f - pitch) * Const.DEG_TO_RAD);
            float near = Const.HALF_FOV_COS_Y * distToCenter;
            // The near-plane distance is kept at 0.5 or above.
            if (near < Const.MIN_NEAR) {
                near = Const.MIN_NEAR;
            }
            // Near-plane half extents come from the preload field of view, with width scaled by
            // the aspect ratio. For example, near 2, tangent 0.5 and aspect 1.5 give half height 1
            // and half width 1.5.
            final float newHalfY = near * this.options.getHalfPreloadFOVTan();
            final float newHalfX = newHalfY * this.aspectRatio;
            // The look-at target is pulled a third of the way from camera to target in x and y.
            // For example, camera (0,0) and target (30,60) give (10,20), and the look-at call
            // below places it at height 0.
            this.targetPos.setCoords(this.cameraPos.x + (this.targetPos.x - this.cameraPos.x) / 3.0f, this.cameraPos.y + (this.targetPos.y - this.cameraPos.y) / 3.0f);
            // A new projection array with index 11 preset to -1, before frustumReinitializeM
            // writes the bounds from near, far and the half extents.
            this.projectionMatrix = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            this.viewMatrix = new float[16];
            Matrix.setLookAtM(this.viewMatrix, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z, this.targetPos.x, this.targetPos.y, 0.0f, this.upVector.x, this.upVector.y, this.upVector.z);
            Matrix.frustumReinitializeM(this.projectionMatrix, -newHalfX, newHalfX, -newHalfY, newHalfY, near, far);
            this.frustum.update(this.projectionMatrix, this.viewMatrix);
        }
        // visibleNodes is replaced, not cleared, on each run.
        this.visibleNodes = new LinkedList<TileQuadTreeNode>();
        final boolean panHorizontally = this.options.isSeamlessHorizontalPan();
        this.collectNode(new TileQuadTreeNode(0));
        if (panHorizontally) {
            // With seamless horizontal pan, roots built with -1 and 1 are culled into the same
            // sorted list.
            this.collectNode(new TileQuadTreeNode(-1));
            this.collectNode(new TileQuadTreeNode(1));
        }
        this.fetchVisibleTiles();
        this.mapRenderer.endFrame();
    }
}
