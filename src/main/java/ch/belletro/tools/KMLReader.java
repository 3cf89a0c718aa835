package ch.belletro.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ch.belletro.object.GIBBox;
import ch.belletro.object.GILine;
import ch.belletro.object.GIMarker;
import ch.belletro.object.GIPolyLine;
import ch.belletro.object.GIWgs;

/**
 * SAX handler that reads a KML file while parsing in the constructor, like ReaderXml. Each
 * LineString placemark gives a GIPolyLine of consecutive GILines, each Point placemark a GIMarker
 * (name, description, icon name from its style's href), and the bounding box covers all their
 * coordinates. Parse and I/O errors are only printed; what was read until then is kept.
 */
public class KMLReader extends DefaultHandler {

	private ArrayList<GIPolyLine> polylines = new ArrayList<GIPolyLine>();
	private ArrayList<GIMarker> markers = new ArrayList<GIMarker>();
	/* style id -> icon href; a StyleMap id -> the styleUrl of its "normal" pair */
	private HashMap<String, String> styleHrefs = new HashMap<String, String>();
	private HashMap<String, String> styleMaps = new HashMap<String, String>();
	/* markers -> their styleUrl, resolved at the end of the document */
	private HashMap<GIMarker, String> markerStyles = new HashMap<GIMarker, String>();

	private double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
	private double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;

	private StringBuilder text = new StringBuilder();
	private boolean inPlacemark = false;
	private boolean inLineString = false;
	private boolean inPoint = false;
	private String styleId;
	private String styleMapId;
	private String pairKey;
	private String pairUrl;
	private String name;
	private String description;
	private String styleUrl;
	private String href;
	private ArrayList<GIWgs> points = new ArrayList<GIWgs>();
	private GIWgs point;

	public KMLReader(InputStream is) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			/* Pas d'entites externes */
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			xr.setContentHandler(this);
			xr.parse(new InputSource(is));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		resolveStyles();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
		if (localName.equals("Placemark")) {
			inPlacemark = true;
			name = null;
			description = null;
			styleUrl = null;
			href = null;
			point = null;
		} else if (localName.equals("Style")) {
			styleId = atts.getValue("id");
		} else if (localName.equals("StyleMap")) {
			styleMapId = atts.getValue("id");
		} else if (localName.equals("Pair")) {
			pairKey = null;
			pairUrl = null;
		} else if (localName.equals("LineString")) {
			inLineString = true;
		} else if (localName.equals("Point")) {
			inPoint = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String chars = text.toString().trim();
		text.setLength(0);
		if (localName.equals("Placemark")) {
			inPlacemark = false;
			if (point != null) {
				GIMarker m = new GIMarker(name, description, point, null, false);
				if (href != null) {
					m.bmp = iconName(href);
				} else if (styleUrl != null) {
					markerStyles.put(m, styleUrl);
				}
				markers.add(m);
			}
		} else if (localName.equals("name") && inPlacemark) {
			name = chars;
		} else if (localName.equals("description") && inPlacemark) {
			description = chars;
		} else if (localName.equals("key")) {
			pairKey = chars;
		} else if (localName.equals("styleUrl")) {
			if (styleMapId != null) {
				pairUrl = chars;
			} else if (inPlacemark) {
				styleUrl = chars;
			}
		} else if (localName.equals("Pair")) {
			if ("normal".equals(pairKey) && pairUrl != null) {
				styleMaps.put(styleMapId, pairUrl);
			}
		} else if (localName.equals("StyleMap")) {
			styleMapId = null;
		} else if (localName.equals("href")) {
			// A style inside the placemark gives its icon directly.
			if (inPlacemark) {
				href = chars;
			} else if (styleId != null) {
				styleHrefs.put(styleId, chars);
			}
		} else if (localName.equals("Style")) {
			styleId = null;
		} else if (localName.equals("coordinates")) {
			readCoordinates(chars);
		} else if (localName.equals("LineString")) {
			inLineString = false;
		} else if (localName.equals("Point")) {
			inPoint = false;
		}
	}

	/**
	 * SAX may split one text node across several calls, so the chunks are gathered until the
	 * element ends.
	 */
	@Override
	public void characters(char[] buffer, int start, int length) {
		text.append(buffer, start, length);
	}

	/* Tuples "lon,lat[,alt]" separated by whitespace */
	private void readCoordinates(String chars) {
		if (!inLineString && !inPoint) {
			return;
		}
		points.clear();
		for (String tuple : chars.split("\\s+")) {
			String[] v = tuple.split(",");
			if (v.length < 2) {
				continue;
			}
			GIWgs p = new GIWgs(Double.parseDouble(v[0]), Double.parseDouble(v[1]));
			minLon = Math.min(minLon, p.longitude);
			minLat = Math.min(minLat, p.latitude);
			maxLon = Math.max(maxLon, p.longitude);
			maxLat = Math.max(maxLat, p.latitude);
			points.add(p);
		}
		if (inPoint && points.size() > 0) {
			point = points.get(0);
		} else if (inLineString && points.size() > 1) {
			GIPolyLine polyline = new GIPolyLine();
			for (int i = 1; i < points.size(); i++) {
				polyline.lines.add(new GILine(points.get(i - 1), points.get(i)));
			}
			polylines.add(polyline);
		}
	}

	/* "#id" through a StyleMap's normal style to the icon's href */
	private void resolveStyles() {
		for (GIMarker m : markerStyles.keySet()) {
			String id = markerStyles.get(m).replaceFirst("^#", "");
			if (styleMaps.containsKey(id)) {
				id = styleMaps.get(id).replaceFirst("^#", "");
			}
			if (styleHrefs.containsKey(id)) {
				m.bmp = iconName(styleHrefs.get(id));
			}
		}
	}

	/* The base name of the href without its extension: "icons/poi3.png" gives "poi3" */
	private static String iconName(String href) {
		String n = href.substring(href.lastIndexOf('/') + 1);
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	public ArrayList<GIPolyLine> getPolyLines() {
		return polylines;
	}

	public ArrayList<GIMarker> getMarkers() {
		return markers;
	}

	/**
	 * The box of all coordinates read; a file without any gives the box at 0,0.
	 */
	public GIBBox getBBox() {
		if (minLon > maxLon) {
			return new GIBBox(new GIWgs(0, 0), new GIWgs(0, 0));
		}
		return new GIBBox(new GIWgs(minLon, minLat), new GIWgs(maxLon, maxLat));
	}
}
