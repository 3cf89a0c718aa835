package com.renvinor.rasterlayers;

import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.NetFetchTileTask;

/**
 * Raster layer of TMS tiles over HTTP, at location + zoom + separator + x + separator + y +
 * extension, with y counted from the top.
 */
public class TMSMapLayer extends RasterLayer {
    private final String separator;
    private final String extension;

    public TMSMapLayer(Projection projection, int minZoom, int maxZoom, int id, String location,
            String separator, String extension) {
        super(projection, minZoom, maxZoom, id, location);
        this.separator = separator;
        this.extension = extension;
    }

    /**
     * Tiles outside the layer's zoom range are not fetched.
     */
    @Override
    public void fetchTile(TileQuadTreeNode node) {
        if (node.zoom < minZoom || node.zoom > maxZoom) {
            return;
        }
        String url = location + node.zoom + separator + node.x + separator + node.y + extension;
        components.rasterTaskPool.execute(new NetFetchTileTask(node, components, tileIdOffset, url));
    }

    /**
     * The layer keeps no tile data of its own; the caches hold it.
     */
    @Override
    public void flush() {
    }
}
