package ch.belletro.object;

/**
 * The minimum and maximum zoom levels of a map layer.
 */
public class GIZoom {
	public int min;
	public int max;

	public GIZoom(int min, int max) {
		this.min = min;
		this.max = max;
	}
}
