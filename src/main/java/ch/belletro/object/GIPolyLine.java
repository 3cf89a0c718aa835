package ch.belletro.object;

import java.util.ArrayList;

/**
 * A polyline: lines that each start where the previous one ended.
 */
public class GIPolyLine {
	public ArrayList<GILine> lines = new ArrayList<GILine>();
}
