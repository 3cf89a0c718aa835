package ch.belletro.object;

/**
 * A bounding box: min holds the smallest longitude and latitude, max the largest.
 */
public class GIBBox {
	public GIWgs min;
	public GIWgs max;

	public GIBBox(GIWgs min, GIWgs max) {
		this.min = min;
		this.max = max;
	}
}
