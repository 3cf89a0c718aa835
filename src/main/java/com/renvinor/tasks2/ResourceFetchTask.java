package com.renvinor.tasks2;

import android.content.res.Resources;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.DataInputStream;

/**
 * Task for fetching tiles from application resources.
 */
public final class ResourceFetchTask extends TileFetchTask {

    private String resourceName;
    private Resources resources;

    /**
     * Constructor
     *
     * @param quadNode Node of the tile (part of the quadTree).
     * @param components Components used to fetch a resource and cache it.
     * @param tileIdOffset Value added to the node id to form the tile id.
     * @param resourceName the name of the resource, as accepted by Resources.getIdentifier.
     * @param resources the application resources.
     */
    public ResourceFetchTask(final TileQuadTreeNode quadNode, final Components components, final long tileIdOffset, 
            final String resourceName, final Resources resources) {

        super(quadNode, components, tileIdOffset);
        this.resourceName = resourceName;
        this.resources = resources;
    }

    @Override
    public void run() {

        // Registers the tile as being retrieved before fetching.
        super.run();

        // With no type and no package given, resourceName must be fully qualified
        // ("package:type/name"); 0 means not found.
        int resId = this.resources.getIdentifier(this.resourceName, null, null);
        if (resId == 0) {
            Log.error(getClass().getName() + ": Resource not found: " + this.resourceName);
            // Unregistered on both paths, so a missing resource can be requested again.
            finishTile();
        } else {
            // loadStream closes the stream.
            loadStream(new DataInputStream(resources.openRawResource(resId)));
            finishTile();
        }
    }

}
