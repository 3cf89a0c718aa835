package ch.belletro.object;

/**
 * A line from p1 to p2.
 */
public class GILine {
	public GIWgs p1;
	public GIWgs p2;

	public GILine(GIWgs p1, GIWgs p2) {
		this.p1 = p1;
		this.p2 = p2;
	}
}
