package ch.belletro.object;

import android.content.Context;

import com.renvinor.components.TextureInfo;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.ui.Label;

/**
 * The label of a GIMarker: its title over its description, drawn as DefaultLabel draws them.
 */
public class GILabel extends Label {
	private GIMarker marker;

	public GILabel(GIMarker marker, Context context) {
		this.marker = marker;
	}

	@Override
	public TextureInfo drawMarkerLabel() {
		return new DefaultLabel(marker.title, marker.description).drawMarkerLabel();
	}

	public GIMarker getMarker() {
		return marker;
	}

	public String getTitle() {
		return marker.title;
	}

	public boolean isNext() {
		return marker.isNext;
	}
}
