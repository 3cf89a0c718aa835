package com.renvinor.rasterlayers;

import com.renvinor.components.Bounds;
import com.renvinor.components.TileDrawData;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;

import java.util.List;

/**
 * Base abstract class for Raster dataset layers.
 */
public abstract class RasterLayer extends Layer {
    /** minimum zoom level. */
    protected final int minZoom;
    /** maximum zoom level. */
    protected final int maxZoom;
    /** Numeric id of map layer. */
    protected final int id;
    /** tiles' id space offset, to avoid tile id collision in different layers. */
    protected final long tileIdOffset;
    /** Location of tiles needed by this layer.*/
    protected String location;
    /** Bounds of all tiles needed by this layer. */
    protected Bounds bounds;
    /**
     * Both fields change together in setNewVisibleTiles under the same lock as the getters.
     */
    protected volatile List<TileDrawData> oldVisibleTiles;
    protected volatile List<TileDrawData> newVisibleTiles;

    /**
     * Base class constructor with common parameters
     * @param projection Layer base projection
     * @param minZoom Layer minimum zoom level
     * @param maxZoom Layer maximum zoom level
     * @param id Layer identifier
     * @param location Location of the tiles
     */
    protected RasterLayer(Projection projection, int minZoom, int maxZoom, int id, String location) {
        super(projection);
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.id = id;
        // Tile ids of different layers stay apart only while each layer's own ids are below
        // Const.TILE_ID_OFFSET.
        this.tileIdOffset = id * Const.TILE_ID_OFFSET;
        this.location = location;
    }

    /**
     * Get minimal zoom level
     * @return zoom level as integer
     */
    public int getMinZoom() {
        return minZoom;
    }

    /**
     * Get maximal zoom level
     * @return zoom level as integer
     */
    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Get layer id
     * @return layer id
     */
    public int getId() {
        return id;
    }

    /**
     * Get layers offset added to tile id
     * @return offset as a long type, to avoid collision in huge tile sets
     */
    public long getTileIdOffset() {
        return tileIdOffset;
    }


    /**
     * Null until setNewVisibleTiles has been called twice.
     */
    public synchronized List<TileDrawData> getOldVisibleTiles() {
        return oldVisibleTiles;
    }

    public synchronized List<TileDrawData> getNewVisibleTiles() {
        return newVisibleTiles;
    }

    /**
     * The current list moves to old before the new one is stored, so old always holds the list
     * from the previous call.
     */
    public synchronized void setNewVisibleTiles(List<TileDrawData> newVisibleTiles) {
        this.oldVisibleTiles = this.newVisibleTiles;
        this.newVisibleTiles = newVisibleTiles;
    }

    /**
     * Fetch the tile of the given quad tree node.
     *
     * @param node quadtreenode
     */
    public  abstract void fetchTile(TileQuadTreeNode node);

    /**
     * Flush the layer's data.
     */
    public abstract void flush();
}
