package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches a tile over HTTP from its URL, then asks for a new frame so the tile is drawn.
 */
public class NetFetchTileTask extends FetchTileTask {

	private String url;

	public NetFetchTileTask(TileQuadTreeNode tileQuadTreeNode,
			Components components, long rasterDataIdentifierOffset, String url) {
		super(tileQuadTreeNode, components, rasterDataIdentifierOffset);
		this.url = url;
	}

	@Override
	public void run() {
		super.run();
		try {
			readStream(new URL(url).openStream());		//readStream closes stream
		} catch (IOException e) {
			Log.error(getClass().getName() + ": Failed to fetch tile " + url + ". " + e.getMessage());
		} finally {
			finishRetrieving();
		}
		components.mapRenderers.getMapRenderer().requestRender();
	}
}
