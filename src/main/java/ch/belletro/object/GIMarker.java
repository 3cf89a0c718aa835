package ch.belletro.object;

/**
 * A marker: its id, title, description, coordinates, icon name (bmp), size (null for the
 * default) and whether its label leads on (isNext).
 */
public class GIMarker {
	public int id;
	public String title;
	public String description;
	public GIWgs coordinates;
	public String bmp;
	public Float size;
	public boolean isNext;

	public GIMarker(int id, String title, String description, GIWgs coordinates, String bmp, boolean isNext) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.coordinates = coordinates;
		this.bmp = bmp;
		this.isNext = isNext;
	}

	public GIMarker(String title, String description, GIWgs coordinates, String bmp, boolean isNext) {
		this(0, title, description, coordinates, bmp, isNext);
	}

	public GIMarker(GIWgs coordinates) {
		this(0, null, null, coordinates, null, false);
	}

	public GIMarker copy() {
		GIMarker m = new GIMarker(id, title, description, coordinates, bmp, isNext);
		m.size = size;
		return m;
	}
}
