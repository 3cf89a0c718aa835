package ch.belletro.tools;

/**
 * Spherical mercator (EPSG:3857) with 256 pixel tiles.
 */
public class TileUtils {
	private static final int TILE_SIZE = 256;
	private static final double ORIGIN_SHIFT = 2 * Math.PI * 6378137 / 2.0;
	private static final double INITIAL_RESOLUTION = 2 * Math.PI * 6378137 / TILE_SIZE;

	/**
	 * Metres to pixel coordinates {px, py} at a zoom level.
	 */
	public static int[] MetersToPixels(double mx, double my, int zoom) {
		double res = INITIAL_RESOLUTION / Math.pow(2, zoom);
		int px = (int) ((mx + ORIGIN_SHIFT) / res);
		int py = (int) ((my + ORIGIN_SHIFT) / res);
		return new int[] { px, py };
	}
}
