package com.renvinor.tasks2;

import com.renvinor.tasks.Task;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for the tile fetching tasks.
 */
public abstract class TileFetchTask implements Task {

    /**
     * Components used to fetch the tile.
     */
    protected Components components;
    /**
     * Id of the tile to be fetched.
     */
    protected long tileId;

    /**
     * Constructor.
     *
     * @param quadNode Node of the tile (part of the quadTree).
     * @param components Components used to fetch the tile.
     * @param tileIdOffset Value added to the node id to form the tile id.
     */
    public TileFetchTask(final TileQuadTreeNode quadNode, final Components components, final long tileIdOffset) {
        this.components = components;
        // The same node under a different tile id offset gives a different cache key.
        this.tileId = quadNode.id + tileIdOffset;
    }

    /**
     * Reads the whole stream into a byte array and decodes it as a tile,
     * then closes the stream.
     *
     * @param inputStream the inputStream used to receive the tile.
     */
    protected void loadStream(final InputStream inputStream) {

        int count;
        byte[] data = new byte[4096];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // Reads the whole stream in 4096-byte chunks before decoding; decoding never sees
            // partial data.
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
            decodeTile(outputStream.toByteArray());

        } catch (IOException exception) {
            // On a read error nothing is decoded or cached.
            Log.error(getClass().getName() + ": Failed to fetch tile. " + exception.getMessage());
        } finally {
            // The input stream is closed here, so callers hand over ownership and must not reuse
            // it.
            try {
                outputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException exception) {
                Log.error(getClass().getName() + ": Failed to close the stream. " + exception.getMessage());
            }
        }
    }

    /**
     * Marks the tile as being retrieved; subclasses fetch the tile after calling this.
     */
    @Override
    public void run() {
        // Register the tile as being retrieved to avoid retrieving the same tile
        // several times.
        components.retrievingTiles.add(tileId);
    }

    /**
     * Decode the tile (returned as a byte array) and store it in the compressed and texture caches.
     *
     * @param data encoded image data
     */
    protected void decodeTile(final byte[] data) {
        if (data == null) {
            Log.error(getClass().getName() + " : No data.");
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Keeps the bitmap at the pixel size of the data instead of scaling it for screen
            // density.
            opts.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // Both caches are filled only after a successful decode, the compressed one with the
            // original bytes.
            if (bitmap == null) {
                Log.error(getClass().getName() + " : Failed to decode the image.");
            } else {
                // Adds an element in the two caches, compressed and texture.
                components.compressedMemoryCache.put(tileId, data);
                components.textureMemoryCache.add(tileId, bitmap);
            }
        }
    }

    /**
     * Unregister the tile.
     */
    protected final void finishTile() {
        // Subclasses must call this on every path, including failures; otherwise the tile stays
        // marked as being retrieved.
        components.retrievingTiles.remove(tileId);
    }

}
