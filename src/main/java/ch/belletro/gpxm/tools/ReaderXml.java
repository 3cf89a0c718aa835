/*
 * Parses a GPX file with extensions into a GPXm during construction, using SAX callbacks that set
 * one boolean per element so that text reaches the right object. startDocument creates the GPXm.
 * Metadata supplies its name, description and bounds. Each wpt builds a POI whose extensions may
 * carry an id, an alarm and a list of media, and the POI is added to the GPXm when its wpt closes.
 * Configuration, parse and I/O errors are only printed, so afterwards the GPXm holds whatever had
 * been read by then.
 */
package ch.belletro.gpxm.tools;

import android.app.Activity;

import ch.belletro.gpxm.objects.Alarm;
import ch.belletro.gpxm.objects.Bound;
import ch.belletro.gpxm.objects.GPXm;
import ch.belletro.gpxm.objects.Media;
import ch.belletro.gpxm.objects.POI;
import ch.belletro.gpxm.objects.Point;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ReaderXml extends DefaultHandler {
  
	private GPXm gpxm;
	private Activity act;
	/*
	 * <metadata />
	 */
	private String METADATA = "metadata";
	private String META_NAME = "name";
	private String META_DESC = "desc";
	/*
	 * <bounds />
	 */
	private String BOUND  = "bounds";
	private String ATT_BOUND_MIN_LAT  = "minlat";
	private String ATT_BOUND_MIN_LON  = "minlon";
	private String ATT_BOUND_MAX_LAT  = "maxlat";
	private String ATT_BOUND_MAX_LON  = "maxlon";
	/*
	 * <wtp />
	 */
	private String WPT  = "wpt";
	private String ATT_WPT_LAT = "lat";
	private String ATT_WPT_LON = "lon";
	private String WPT_NAME = "name";
	private String WPT_DESC = "desc";
	private String EXTENSIONS  = "extensions";
	private String EXTENSIONS_ID  = "id";
	/*
	 * <alarm />
	 */
	private String ALARM  = "alarm";
	private String ALARM_VALUE  = "val";
	private String ALARM_UNIT  = "unit";
	/*
	 * <gpxmedia />
	 */
	private String GPXMEDIA  = "gpxmedia";
	private String MEDIAS  = "medias";
	private String MEDIA  = "media";
	private String MEDIA_TYPE  = "type";
	private String MEDIA_TITLE  = "title";
	private String MEDIA_CONTENT  = "content";
	private String MEDIA_URL  = "url";

	
	/**
	 * Each flag is set in startElement and cleared in endElement for the same local name. Most
	 * flags are set only while their enclosing flag is on, so, for example, a media element counts
	 * only inside medias, gpxmedia, extensions and wpt.
	 */
	private boolean inMetadata 		= false;
	private boolean inMetaName 		= false;
	private boolean inMetaDesc 		= false;
	private boolean inWPT 			= false;
	private boolean inWPTName 		= false;
	private boolean inWPTDesc 		= false;
	private boolean inExtensions 	= false;
	private boolean inGPXMedia 		= false;
	private boolean inMedias 		= false;
	private boolean inExtensionsId 	= false;
	private boolean inMedia 		= false;
	private boolean inMediaType 	= false;
	private boolean inMediaTitle 	= false;
	private boolean inMediaContent	= false;
	private boolean inMediaUrl 		= false;
	private boolean inAlarm			= false;
	private boolean inAlarmVal		= false;
	private boolean inAlarmUnit		= false;
	
	/**
	 * Builders that are replaced at each wpt, media or alarm start and filled until the matching
	 * end element stores them.
	 */
	private POI poiContent 		= new POI();
	private Media mediaContent 	= new Media();
	private Alarm alarmContent	= new Alarm();
  
	/**
	 * The whole parse runs here, so a ReaderXml is built once per file and then read with getGPXm.
	 */
	public ReaderXml(Activity act, String Filename){
		this.act = act;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches local names, which a parser gives only when namespace aware (Android's is by default).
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
			// A missing file throws FileNotFoundException, which the IOException catch below
			// handles before startDocument has run, so gpxm stays null.
			FileInputStream in = new FileInputStream(Filename);
			try {
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}                
	}
  

  
	@Override
	public void startDocument() throws SAXException {
		gpxm = new GPXm(act);
	}

 
	@Override
	public void endDocument() throws SAXException {
  
	}
 
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
		if(localName.equals(METADATA)) {inMetadata = true;}		
		
		// Both lat and lon must be present and numeric, or Float.parseFloat throws here.
		if(localName.equals(WPT)) {
			inWPT = true;
			poiContent = new POI();
			poiContent.pt = new Point(Float.parseFloat(atts.getValue(ATT_WPT_LAT)),
					 			 Float.parseFloat(atts.getValue(ATT_WPT_LON)));
		}		
		if(inWPT && localName.equals(EXTENSIONS)) {inExtensions = true;}		
		// The test uses endsWith, not equals, so any element inside extensions whose local name
		// ends in "alarm" starts a new Alarm.
		if(inExtensions && localName.endsWith(ALARM)) {
			inAlarm = true;
			alarmContent = new Alarm();
		}		
		if(inExtensions && localName.equals(EXTENSIONS_ID)) {inExtensionsId = true;}		
		if(inExtensions && localName.equals(GPXMEDIA)) {inGPXMedia = true;}		
		if(inGPXMedia && localName.equals(MEDIAS)) {inMedias = true;}		
		if(inMedias && localName.equals(MEDIA)) {
			inMedia = true;
			mediaContent = new Media();
		}
		
		
		/*
		 * <!ELEMENT metadata [(name, desc)]>
		 * <!ELEMENT name (#PCDATA)>
		 * <!ELEMENT desc (#PCDATA)>
		 */
		if(inMetadata && localName.equals(BOUND)) {
			// Bounds count only inside metadata and need all four attributes to be numeric. For
			// example, minlat="46.1" minlon="6.9" maxlat="46.3" maxlon="7.2" gives min (46.1, 6.9)
			// and max (46.3, 7.2).
			Point min = new Point(Float.parseFloat(atts.getValue(ATT_BOUND_MIN_LAT)),
		 			 			  Float.parseFloat(atts.getValue(ATT_BOUND_MIN_LON)));
			Point max = new Point(Float.parseFloat(atts.getValue(ATT_BOUND_MAX_LAT)),
		 			 			  Float.parseFloat(atts.getValue(ATT_BOUND_MAX_LON)));
			gpxm.bound = new Bound(min,max);
		}		
		// Name and desc are reset to empty here because characters appends each chunk to them.
		if(inMetadata && localName.equals(META_NAME)) {inMetaName = true; gpxm.name = "";}		
		if(inMetadata && localName.equals(META_DESC)) {inMetaDesc = true; gpxm.desc = "";}
		
		/*
		 * <!ELEMENT wpt [(name, desc, extensions)]>
		 * <!ELEMENT name (#PCDATA)>
		 * <!ELEMENT desc (#PCDATA)>
		 */
		if(inWPT && localName.equals(WPT_NAME)) {inWPTName = true; poiContent.name = "";}		
		if(inWPT && localName.equals(WPT_DESC)) {inWPTDesc = true; poiContent.desc = "";}
		
		/*
		 * <media> : type, title, content, url
		 */
		if(inMedia && localName.equals(MEDIA_TYPE)) {inMediaType = true;}		
		if(inMedia && localName.equals(MEDIA_TITLE)) {inMediaTitle = true;}
		if(inMedia && localName.equals(MEDIA_CONTENT)) {inMediaContent = true;}		
		if(inMedia && localName.equals(MEDIA_URL)) {inMediaUrl = true;}
		
		/*
		 * <alarm> : val, unit
		 */
		if(inAlarm && localName.equals(ALARM_VALUE)) {inAlarmVal = true;}		
		if(inAlarm && localName.equals(ALARM_UNIT)) {inAlarmUnit = true;}
	}
  
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException{
		if(localName.equals(METADATA)) {inMetadata = false;}		
		
		// Closing a wpt turns inWPT off before the checks below and hands the finished POI to
		// gpxm. Any field that no element filled is passed as the POI already held it.
		if(localName.equals(WPT)) {
			inWPT = false;
			gpxm.addPOI(poiContent.id, poiContent.name, poiContent.desc, poiContent.pt, poiContent.medias, poiContent.alarm);
		}		
		if(inWPT && localName.equals(EXTENSIONS)) {inExtensions = false;}		
		// The alarm closes inside extensions, so inExtensions is still true here, and the built
		// alarm is stored on the current POI.
		if(inExtensions && localName.endsWith(ALARM)) {
			inAlarm = false;
			poiContent.alarm = alarmContent;
		}		
		if(inExtensions && localName.equals(EXTENSIONS_ID)) {inExtensionsId = false;}		
		if(inExtensions && localName.equals(GPXMEDIA)) {inGPXMedia = false;}		
		if(inGPXMedia && localName.equals(MEDIAS)) {inMedias = false;}		
		if(inMedias && localName.equals(MEDIA)) {
			inMedia = false;
			poiContent.addMedia(mediaContent);
		}
		
		
		/*
		 * <!ELEMENT metadata [(name, desc)]>
		 * <!ELEMENT name (#PCDATA)>
		 * <!ELEMENT desc (#PCDATA)>
		 */
		if(inMetadata && localName.equals(META_NAME)) {inMetaName = false; gpxm.name = gpxm.name.trim();}		
		if(inMetadata && localName.equals(META_DESC)) {inMetaDesc = false; gpxm.desc = gpxm.desc.trim();}
		
		/*
		 * <!ELEMENT wpt [(name, desc, extensions)]>
		 * <!ELEMENT name (#PCDATA)>
		 * <!ELEMENT desc (#PCDATA)>
		 */
		if(inWPT && localName.equals(WPT_NAME)) {inWPTName = false; poiContent.name = poiContent.name.trim();}		
		if(inWPT && localName.equals(WPT_DESC)) {inWPTDesc = false; poiContent.desc = poiContent.desc.trim();}
		
		/*
		 * <media> : type, title, content, url
		 */
		if(inMedia && localName.equals(MEDIA_TYPE)) {inMediaType = false;}		
		if(inMedia && localName.equals(MEDIA_TITLE)) {inMediaTitle = false; mediaContent.title = mediaContent.title.trim();}
		// Content and url both append to value, and each trims it when it closes. With content " a
		// " followed by url " b ", value becomes "a", then "a b ", which is trimmed to "a b".
		if(inMedia && localName.equals(MEDIA_CONTENT)) {inMediaContent = false; mediaContent.value = mediaContent.value.trim();}		
		if(inMedia && localName.equals(MEDIA_URL)) {inMediaUrl = false; mediaContent.value = mediaContent.value.trim();}
		
		/*
		 * <alarm> : val, unit
		 */
		if(inAlarm && localName.equals(ALARM_VALUE)) {inAlarmVal = false;}		
		if(inAlarm && localName.equals(ALARM_UNIT)) {inAlarmUnit = false;}
		
	}
 
	/**
	 * SAX may split one text node across several calls, e.g. at an entity reference. Name, desc,
	 * media title and value append each chunk and are trimmed when their element ends, while
	 * alarm and id keep only the last trimmed chunk.
	 */
	public void characters(char[] buffer, int start, int length) {
		String text = new String(buffer, start, length);
		String chars = text.trim();
		if(inMetaName) {gpxm.name = gpxm.name + text;}
		if(inMetaDesc) {gpxm.desc = gpxm.desc + text;}
		if(inWPTName) {poiContent.name = poiContent.name + text;}
		if(inWPTDesc) {poiContent.desc = poiContent.desc + text;}
		if(inMediaType) {
			// The type text is compared trimmed and case-sensitively. Any value other than these
			// four leaves type as it was.
			if(chars.equals("Text"))
				mediaContent.type = Media.MediaType.TTS;
			else if(chars.equals("Image"))
				mediaContent.type = Media.MediaType.Image;
			else if(chars.equals("Video"))
				mediaContent.type = Media.MediaType.YouTube;
			else if(chars.equals("Son"))
				mediaContent.type = Media.MediaType.MP3;
		}
		// Title, content and url text is dropped while mediaContent.type is still null.
		if(inMediaTitle && mediaContent.type != null) {mediaContent.title = mediaContent.title + text;}
		if(inMediaContent && mediaContent.type != null) {mediaContent.value = mediaContent.value + text;}
		if(inMediaUrl && mediaContent.type != null) {mediaContent.value = mediaContent.value + text;}
		if(inAlarmVal) {alarmContent.value = chars;}
		if(inAlarmUnit){
			// A unit of "0" means distance and "1" means duration. Any other unit leaves
			// alarmContent.type unchanged.
			if(chars.equals("0"))
				alarmContent.type = Alarm.AlarmType.Distance;
			else if(chars.equals("1"))
				alarmContent.type = Alarm.AlarmType.Duration;
		}
		
		if(inExtensionsId){poiContent.id = chars;}
	}
	
	/**
	 * Returns null if parsing never reached startDocument.
	 */
	public GPXm getGPXm(){
		return gpxm;
	}
}
