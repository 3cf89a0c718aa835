/*
 * Parses one fixed KML document through KMLReader and checks its three results: tracks as chains
 * of lines, markers with title, description and icon base name, and a bounding box. Styles and the
 * StyleMap are declared after the placemark that refers to them, yet the icon still resolves, so
 * styles are matched once the whole document has been read. An empty stream gives empty lists and
 * a box of zeros, and the reader closes the stream.
 */
package ch.belletro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;

import ch.belletro.object.GIBBox;
import ch.belletro.object.GILine;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIPolyLine;

public class KMLReaderTest {

	/**
	 * The document mixes coordinates with and without altitude, coordinates spread over several
	 * lines, a StyleMap with highlight and normal pairs, a placemark with its own style, and a
	 * polygon.
	 */
	private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Trail 12</name>\n"
			+ "<Placemark><name>Start</name><description>Parking</description><styleUrl>#sm</styleUrl>"
			+ "<Point><coordinates>6.40,45.60,1200</coordinates></Point></Placemark>\n"
			+ "<Style id=\"hl\"><IconStyle><Icon><href>icons/poi9.png</href></Icon></IconStyle></Style>\n"
			+ "<Style id=\"n\"><IconStyle><Icon><href>icons/poi3.png</href></Icon></IconStyle></Style>\n"
			+ "<StyleMap id=\"sm\"><Pair><key>highlight</key><styleUrl>#hl</styleUrl></Pair>"
			+ "<Pair><key>normal</key><styleUrl>#n</styleUrl></Pair></StyleMap>\n"
			+ "<Placemark><name>Aller</name><LineString><coordinates>\n"
			+ "  6.41,45.61,1000 6.42,45.62,1010\n  6.43,45.63,1020\n</coordinates></LineString></Placemark>\n"
			+ "<Placemark><name>Retour</name><LineString><coordinates>6.43,45.63 6.39,45.64</coordinates>"
			+ "</LineString></Placemark>\n"
			+ "<Placemark><Style><IconStyle><Icon><href>Bus.PNG</href></Icon></IconStyle></Style>"
			+ "<Point><coordinates>6.45,45.59</coordinates></Point></Placemark>\n"
			+ "<Placemark><name>Lake</name><Polygon><outerBoundaryIs><LinearRing><coordinates>"
			+ "0,0 9,0 9,50 0,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
			+ "</Document></kml>";

	@Test
	public void tracksMarkersAndBox() {
		KMLReader kml = new KMLReader(new ByteArrayInputStream(KML.getBytes()));

		// Two tracks of consecutive lines; the polygon gives none.
		ArrayList<GIPolyLine> tracks = kml.getPolyLines();
		assertEquals(2, tracks.size());
		// Three coordinates make two lines: 6.41 to 6.42, then 6.42 to 6.43.
		ArrayList<GILine> aller = tracks.get(0).lines;
		assertEquals(2, aller.size());
		assertEquals(6.41, aller.get(0).p1.longitude, 0);
		assertEquals(45.61, aller.get(0).p1.latitude, 0);
		// Consecutive lines share the same point object, not an equal copy.
		assertSame(aller.get(0).p2, aller.get(1).p1);
		assertEquals(6.43, aller.get(1).p2.longitude, 0);
		assertEquals(1, tracks.get(1).lines.size());
		assertEquals(6.39, tracks.get(1).lines.get(0).p2.longitude, 0);

		// Icons by base name: through the StyleMap's normal style, and from a style in the placemark.
		ArrayList<GIMarker> markers = kml.getMarkers();
		assertEquals(2, markers.size());
		GIMarker start = markers.get(0);
		assertEquals("Start", start.title);
		assertEquals("Parking", start.description);
		// The styleUrl #sm leads to the StyleMap, whose normal pair leads to #n, whose icon href
		// icons/poi3.png gives "poi3" once the folder and extension are removed.
		assertEquals("poi3", start.bmp);
		assertEquals(6.40, start.coordinates.longitude, 0);
		assertEquals(45.60, start.coordinates.latitude, 0);
		GIMarker bus = markers.get(1);
		assertNull(bus.title);
		// From "Bus.PNG" the extension is dropped whatever its case, and the name keeps its own
		// case.
		assertEquals("Bus", bus.bmp);

		// The box covers the tracks and markers, not the polygon.
		GIBBox box = kml.getBBox();
		// Minimum longitude 6.39 and maximum latitude 45.64 come from the return track, and
		// minimum latitude 45.59 and maximum longitude 6.45 from the bus marker. The polygon's 0,0
		// and 9,50 would widen the box if they counted.
		assertEquals(6.39, box.min.longitude, 0);
		assertEquals(45.59, box.min.latitude, 0);
		assertEquals(6.45, box.max.longitude, 0);
		assertEquals(45.64, box.max.latitude, 0);
	}

	@Test
	public void emptyFile() {
		final boolean[] closed = { false };
		// close is overridden only to record that the reader called it.
		KMLReader kml = new KMLReader(new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() throws IOException {
				closed[0] = true;
			}
		});
		assertTrue(kml.getPolyLines().isEmpty());
		assertTrue(kml.getMarkers().isEmpty());
		// Without any coordinates, the box's corners stay at 0.
		assertEquals(0, kml.getBBox().min.longitude, 0);
		assertEquals(0, kml.getBBox().max.latitude, 0);
		assertTrue(closed[0]);
	}
}
