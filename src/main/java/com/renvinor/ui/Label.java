package com.renvinor.ui;

import com.renvinor.components.TextureInfo;

/**
 * Base class for all labels that can be attached to a marker.
 * 
 */
public abstract class Label {
	/**
	 * Draw the label.
	 * 
	 * @return texture information
	 */
	public abstract TextureInfo drawMarkerLabel();
}
