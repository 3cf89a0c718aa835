package ch.belletro.object;

/**
 * A WGS84 point, longitude first.
 */
public class GIWgs {
	public Double longitude;
	public Double latitude;

	public GIWgs(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
