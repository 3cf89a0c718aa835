/*
 * Holds two Points, min and max, as a GPXm's bound.
 */
package ch.belletro.gpxm.objects;

public class Bound {
	public Point min;
	public Point max;

	public Bound(Point min, Point max) {
		this.min = min;
		this.max = max;
	}
}
