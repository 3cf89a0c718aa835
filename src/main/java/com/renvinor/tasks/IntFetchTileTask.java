/*
 * Fetches a tile bundled as an app resource, looked up by name, and reads it through the base
 * class's readStream.
 */
package com.renvinor.tasks;

import android.content.res.Resources;

import com.renvinor.components.Components;
import com.renvinor.components.TileQuadTreeNode;
import com.renvinor.log.Log;

import java.io.DataInputStream;
import java.io.InputStream;

public class IntFetchTileTask extends FetchTileTask{
	
	private String path;
	private Resources resources;
	
	public IntFetchTileTask(TileQuadTreeNode tileQuadTreeNode,
			Components components, long rasterDataIdentifierOffset, String path, Resources resources) {
		super(tileQuadTreeNode, components, rasterDataIdentifierOffset);
		this.path = path;
		this.resources = resources;
	}

	@Override
	public void run() {
		super.run();
		final int resourceId = resources.getIdentifier(path, null, null);
		// getIdentifier returns 0 when no resource matches; finishRetrieving is still called on
		// this path so the tile id does not stay marked as in progress.
		if(resourceId == 0){
			//resource not found
			Log.error(getClass().getName()+": Resource not found: "+path);
			finishRetrieving();
			return;
		}
		
		InputStream is = new DataInputStream(resources.openRawResource(resourceId));
		
		readStream(is);       		//readStream closes stream
		finishRetrieving();
	}
}
