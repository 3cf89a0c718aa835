/*
 * Base task that fetches one raster tile's encoded image bytes and stores them in the tile caches.
 * run marks the tile id as in progress. A subclass then reads its source through readStream, which
 * buffers the whole stream and hands it to finished, and calls finishRetrieving to clear the mark.
 * finished keeps the data only if it decodes to a bitmap.
 */
package com.renvinor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FetchTileTask implements Task {

	protected Components components;
	protected long tileId;

	public FetchTileTask(TileQuadTreeNode tileQuadTreeNode,
			Components components, long rasterDataIdentifierOffset) {
		this.components = components;
		// The layer offset keeps the ids of the same node distinct across layers; for example,
		// node id 5 with offset 1000 gives the cache key 1005.
		this.tileId = tileQuadTreeNode.id + rasterDataIdentifierOffset;
	}

	
	protected void readStream(InputStream stream) {
		byte[] data;
		byte buffer[] = new byte[4096];
		ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
		int read;

		try {
			// Reads in 4096-byte chunks until end of stream; on an IOException the bytes read so
			// far are discarded and finished is not called.
			while ((read = stream.read(buffer)) != -1) {
				bytesBuffer.write(buffer, 0, read);
			}
			bytesBuffer.flush();
			data = bytesBuffer.toByteArray();
			finished(data);
		} catch (IOException e) {
			Log.error(getClass().getName() + ": Failed to fetch tile. "
					+ e.getMessage());
		} finally {
			try {
				bytesBuffer.close();
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Log.error(getClass().getName()
						+ ": Failed to close the stream. " + e.getMessage());
			}
		}
	}


	@Override 
	public void run() {
		// Subclasses call this first, so the cull step sees the id here and does not request the
		// same tile again while this fetch is in progress.
		components.retrievingTiles.add(tileId);
	}

	/**
	 * Bytes are cached only if they decode to a bitmap. All caches get the same tileId.
	 */
	protected void finished(byte[] data) {
		if (data == null) {
			Log.error(getClass().getName() + " : No data.");
			return;
		}

		// Decode to bitmap immediately
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
				opts);
		if (bitmap == null) {
			Log.error(getClass().getName()
					+ " : Failed to decode the image.");
			return;
		}

		// Raster raw data also to the compressed memory cache
		components.compressedMemoryCache.put(tileId, data);
		components.persistentCache.put(tileId, data);

		// Push in the uncompressed tile to the bitmap cache, so that it's accessible right away
		components.textureMemoryCache.add(tileId, bitmap);
	}


	protected final void finishRetrieving() {
		components.retrievingTiles.remove(tileId);
	}
	
	@Override
	public boolean isCancelable() {
		return true;
	}
}
