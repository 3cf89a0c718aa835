package ch.belletro.gpxm.objects;

/**
 * A WGS84 point, latitude first.
 */
public class Point {
	public float lat;
	public float lng;

	public Point(float lat, float lng) {
		this.lat = lat;
		this.lng = lng;
	}
}
