package com.renvinor.tasks;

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
import com.renvinor.render.MapRenderer;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Calculates which tiles are visible.
 */
public class RasterCullTask implements Runnable {


	/**
	 * Compared against 2^zoom times the distance from the eye. For example, zoom 10 at distance
	 * 500 gives 1024 * 500 = 512000, which splits. Zoom 11 gives 1024000, which stays a leaf.
	 */
	public static final float SUBDIVISION_THRESHOLD = 1000000f;

	private List<TileQuadTreeNode> visibleNodes;
	private boolean firstFrustumCalculation;
	private final ArrayList<Integer> childTypes = new ArrayList<Integer>();
	private MapPos center;
	private float aspectRatio;
	private float tilt;
	private float distanceConstant;
	private int subdivisionZoom;
	private Frustum frustum = new Frustum();
	private float[] viewMatrix;
	private float[] projectionMatrix;

	private MapPos lookAtTarget;
	private MapPos upVector;
	private MapPos offset = new MapPos();
	private final TexCoordsQuadTreeNode texCoords;

	// Architecture resources
	private final TextureCache textureMemoryCache;
	private final ByteArrayCache compressedMemoryCache;
	private final DiskBackedCache persistentCache;
	private final CancelableThreadPoolExecutor rasterTaskPool;
	private final RetrievingTiles retrievingTiles;
	private final Layers layers;
	private final Options options;
	private final MapRenderer viewState;

	/**
	 * Constructs a cull task.
	 */
	public RasterCullTask(boolean firstFrustumCalculation,
			Components components, TexCoordsQuadTreeNode texCoords) {
		this.firstFrustumCalculation = firstFrustumCalculation;
		this.texCoords = texCoords;

		// Make local copies of the relevant arch resources 
		textureMemoryCache = components.textureMemoryCache; 
		compressedMemoryCache = components.compressedMemoryCache;
		persistentCache = components.persistentCache;
		rasterTaskPool = components.rasterTaskPool;
		retrievingTiles = components.retrievingTiles;

		layers = components.layers;
		options = components.options;
		viewState = components.mapRenderers.getMapRenderer();
	}

	@Override
	public void run() {
		// Every run except the first waits 400 ms before reading the view. An interrupt only ends
		// the wait early.
		if (!firstFrustumCalculation) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}

		// All view values below are read between setLocked(true) and setLocked(false).
		viewState.setLocked(true);

		viewMatrix = viewState.getViewMatrix();
		projectionMatrix = viewState.getProjectionMatrix();
		center = viewState.getEyePos();
		lookAtTarget = viewState.getTargetPos();
		upVector = viewState.getUpVector(); 
		tilt = 90 - viewState.getTilt();
		aspectRatio = viewState.getAspectRatio(); 
		viewState.isMoving(); // result unused
		distanceConstant = viewState.getCameraDistanceConstant();

		viewState.setLocked(false);

		// Nodes at or above this zoom are never split, whatever their distance.
		subdivisionZoom = (int) ((float) Math.log(center.z / distanceConstant) / Const.LOG_E_05);

		viewState.beginFrame();

		// Calculate frustum for normal (non-preload) mode
		if (!options.isPreloading()) {
			frustum.update(projectionMatrix, viewMatrix);
		} 
		else {
			// Calculate frustum and stretch it so we can preload tiles that are outside the screen

			float distance = center.z * options.getDrawDistance();

			// Recalculate angle for virtual preload FOV camera
			tilt = tilt - Const.HALF_FOV_ANGLE_Y;

			float near = (float) Math.cos(tilt * Const.DEG_TO_RAD);
			near = center.z / near;
			near -= Const.MAX_HEIGHT / (float) Math.sin((90 - tilt) * Const.DEG_TO_RAD);
			near *= Const.HALF_FOV_COS_Y;
			// Floor of 0.5 keeps the near plane positive when the computed value falls below it.
			if (near < Const.MIN_NEAR)
				near = Const.MIN_NEAR;

			// Frustum half-height at the near plane from the preload FOV. The half-width scales it
			// by aspectRatio.
			float top = near * options.getHalfPreloadFOVTan();
			float right = top * aspectRatio;

			// just bring target screen center bit more close to eye
			lookAtTarget.setCoords(center.x + (lookAtTarget.x - center.x) / 3, center.y + (lookAtTarget.y - center.y) / 3);

			// New arrays are assigned here rather than writing into the ones read from viewState.
			projectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};

			viewMatrix = new float[16];
			Matrix.setLookAtM(viewMatrix,  
					center.x, center.y, center.z,
					lookAtTarget.x, lookAtTarget.y, 0f, 
					upVector.x, upVector.y, upVector.z); 
			Matrix.frustumReinitializeM(projectionMatrix, -right, right, -top, top, near, distance); 

			frustum.update(projectionMatrix, viewMatrix);
		}

		visibleNodes = new LinkedList<TileQuadTreeNode>();

		boolean seamlessHorizontalPan = options.isSeamlessHorizontalPan();

		// Root 0 is always culled. Roots -1 and 1 are culled only with seamless horizontal pan.
		cullNode(new TileQuadTreeNode(0));
		if (seamlessHorizontalPan) {
			cullNode(new TileQuadTreeNode(-1));
			cullNode(new TileQuadTreeNode(1));
		}

		prepareTileData();

		viewState.endFrame();
	}

	private void cullNode(final TileQuadTreeNode node) {
		// Recursion stops below zoom 24 even if the split test would go on.
		if (node.zoom > Const.MAX_SUPPORTED_ZOOM_LEVEL) {
			return;
		}

		// Circle test first. The square test runs only for nodes that pass it.
		if (!frustum.circleIntersects(node.centerX, node.centerY, node.radius)) {
			return;
		}
		if (!frustum.squareIntersects(node.minX, node.minY, node.maxX, node.maxY)) {
			return;
		}

		offset.setCoords(node.centerX - center.x, node.centerY - center.y, 0);
		float distance = offset.getLength2D();

		float distanceSub = (float) Math.pow(2, node.zoom) * distance;

		// Derive subdivision boolean / split needs
		boolean needSubDiv = ((distanceSub < SUBDIVISION_THRESHOLD) && (subdivisionZoom > node.zoom));

		// Pre-allocate the child nodes
		node.topLeft = new TileQuadTreeNode(node, 0);
		node.topRight = new TileQuadTreeNode(node, 1);
		node.bottomRight = new TileQuadTreeNode(node, 2);
		node.bottomLeft = new TileQuadTreeNode(node, 3);

		if (needSubDiv) {
			cullNode(node.topLeft);
			cullNode(node.topRight);
			cullNode(node.bottomRight);
			cullNode(node.bottomLeft);
		} 
		else {        	
			node.distance = distanceSub;

			// Keep visible nodes sorted by distance
			boolean inserted = false;
			ListIterator<TileQuadTreeNode> listIterator = visibleNodes.listIterator();
			while (listIterator.hasNext() && !inserted) {
				TileQuadTreeNode e = listIterator.next();
				if (e.distance > distanceSub) {
					listIterator.previous();
					listIterator.add(node);
					inserted = true;
				}
			}

			if (!inserted) {
				visibleNodes.add(node);
			}
		}
	}


	// Prepare visible tiles for rendering
	private void prepareTileData() {
		// Cancel all currently pending raster tile tasks
		rasterTaskPool.cancelAll();

		// Get list of active raster layers
		List<RasterLayer> rasterLayers = layers.getRasterLayers();
		// An array of drawdata lists, one for each raster layer
		List<List<TileDrawData>> layersDrawData = new ArrayList<List<TileDrawData>>();
		// One list per raster layer, including invisible ones, so list index i matches layer index
		// i.
		for (int i = 0; i < rasterLayers.size(); i++) {
			// Create "empty" draw data lists for each raster layer
			List<TileDrawData> drawDatas = new LinkedList<TileDrawData>();
			layersDrawData.add(drawDatas);
		}

		for (TileQuadTreeNode n : visibleNodes) {
			// Process all visible quadtree nodes (tiles) for each raster layer
			int i = 0;
			for (RasterLayer r : rasterLayers) {
				if (!r.isVisible()) {
					// NOTE Do not process invisible layers (but do keep counting)
					i++;
					continue;
				}

				List<TileDrawData> drawDatas = layersDrawData.get(i);
				long tileId = r.getTileIdOffset() + n.id;

				int layerId = r.getId();

				
				int texId = textureMemoryCache.getTextureId(tileId);

				if (texId != 0) {
					// Uncompressed bitmap tile exists in cache
					TileDrawData data = new TileDrawData(n.centerX, n.centerY,
							n.size, tileId, texCoords.texBuf);
					drawDatas.add(data);
				} 
				else {
					// No bitmap yet ready ...
					// ... fetch the tile from the compressed memory cache, disk cache or source:

					final long rdidOffset = r.getTileIdOffset();
					// Records the node types passed while climbing, so addParentTile can pick the
					// matching part of the parent texture.
					childTypes.clear();

					// Check if we have a parent tile to draw as "background"
					boolean addedDrawData = addParentTile(n, n, 5, layerId, rdidOffset, drawDatas);

					// Otherwise draw the child tiles from the texture cache, if they exist
					final long tl = rdidOffset + n.topLeft.id;
					final long tr = rdidOffset + n.topRight.id;
					final long br = rdidOffset + n.bottomRight.id;
					final long bl = rdidOffset + n.bottomLeft.id;

					// Cached children are drawn only when no parent tile was added.
					if (!addedDrawData) {
						int texIdTL = textureMemoryCache.peekTextureId(tl);
						if (texIdTL != 0) {
							TileDrawData data = new TileDrawData(n.topLeft.centerX, n.topLeft.centerY,
									n.topLeft.size, tl, texCoords.texBuf);
							drawDatas.add(data);
						}

						int texIdTR = textureMemoryCache.peekTextureId(tr);
						if (texIdTR != 0) {
							TileDrawData data = new TileDrawData(n.topRight.centerX, n.topRight.centerY,
									n.topRight.size, tr, texCoords.texBuf);
							drawDatas.add(data);
						}
						
						int texIdBR = textureMemoryCache.peekTextureId(br);
						if (texIdBR != 0) {
							TileDrawData data = new TileDrawData(n.bottomRight.centerX, n.bottomRight.centerY,
									n.bottomRight.size, br, texCoords.texBuf);
							drawDatas.add(data);
						}

						int texIdBL = textureMemoryCache.peekTextureId(bl);
						if (texIdBL != 0) {
							TileDrawData data = new TileDrawData(n.bottomLeft.centerX, n.bottomLeft.centerY,
									n.bottomLeft.size, bl, texCoords.texBuf);
							drawDatas.add(data);
						}
					}
					
					// Next, see if the compressed in-memory tile cache contains the tile
					byte buffer[] = compressedMemoryCache.get(tileId);
					if (buffer == null) {
						// Still no luck? Try the disk cache
						buffer = persistentCache.get(tileId);
					}
					if (buffer == null) {
						// Disk cache neither; fetch the tile,
						// unless it is already being retrieved
						if (!retrievingTiles.contains(tileId)) {
							r.fetchTile(n);
						}
					} else {
						// The compressed in-memory or disk cache tile has been found.
						// Decode a bitmap and put it to the texture cache.
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inScaled = false;

						Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
						if (bitmap == null) {
							Log.error("FrustumCull3DTask: Failed to decode a compressed image.");
						} else {
							// Successfully decoded a bitmap out of cache;
							// push it to the uncompressed in-memory tile cache.
							textureMemoryCache.add(tileId, bitmap);
						}
					}
				}
				i++;
			}
		}

		// Runs after all layers are prepared, since addParentTile walks these parent links.
		for (TileQuadTreeNode dn : visibleNodes) {
			// Drop parent references
			dn.parent = null;
		}

		// Now do all of the following for each raster layer
		int id = 0;
		for (RasterLayer r : rasterLayers) {
			// Invisible layers get no new list and keep whatever was set before.
			if (r.isVisible())
				r.setNewVisibleTiles(layersDrawData.get(id));
			id++;
		}
	}

	/**
	 * Find nearest matching parent tile in raster tile cache, if one exists.
	 * 
	 * @param tree node to draw the parent tile for
	 * @param childNode node whose parent is checked
	 * @param cursor remaining search depth
	 * @param rasterLayerId raster layer id
	 * @param prefix tile id offset of the raster layer
	 * @param drawData draw data list to add the parent tile to
	 * 
	 * @return true if a parent tile image was added to draw datas
	 */
	private boolean addParentTile(TileQuadTreeNode tree, TileQuadTreeNode childNode, int cursor, int rasterLayerId, long prefix, List<TileDrawData> drawData) {		
		// For example, if the parent is missing but the grandparent is cached, childTypes holds
		// tree.nodeType. The texture square is then
		// texCoords.getChild(parent.nodeType).getChild(tree.nodeType), and the grandparent texture
		// is drawn at tree's position and size.
		TileQuadTreeNode parentNode = childNode.parent;

		// NOTE cursor is used to cap search depth 
		if (parentNode != null && cursor > 1) {
			long tileId  = prefix + parentNode.id;
			int textureId = textureMemoryCache.peekTextureId(tileId);
			if (textureId != 0) {
				// A parent tile exists, add it to draw data in a suitable
				// quadrant (without planning to fetch another such)
				TexCoordsQuadTreeNode texSquare = texCoords.getChild(childNode.nodeType);

				// childTypes was filled from tree upward, so it is applied in reverse, from the
				// top of the pyramid down.
				for (int i = childTypes.size() - 1; i >= 0; i--) {
					texSquare = texSquare.getChild(childTypes.get(i));
				}

				TileDrawData data = new TileDrawData(tree.centerX, tree.centerY,
						tree.size, tileId, texSquare.texBuf);

				drawData.add(data);

				return true;
			} else {
				// A parent tile seems to be missing; try next iteration (ie higher up in the pyramid)
				childTypes.add(childNode.nodeType);
				return addParentTile(tree, parentNode, cursor - 1, rasterLayerId, prefix, drawData);
			}
		}

		return false;
	}

}
