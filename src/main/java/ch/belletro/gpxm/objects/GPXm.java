/*
 * Loads a trail's POI file, fetches POI images and plays a POI's media when a GPS fix comes close
 * enough. download or read parse the file on a new thread, copy the parsed fields into this object
 * and fetch image bitmaps. They then fire OnGPXmLoad and OnGPXmRead and set isDataLoaded. activate
 * starts GPS updates; gpsListener ignores fixes until isDataLoaded is set, then isNearPOI runs
 * processPOI for each POI whose alarm threshold is met. kill releases the Talker, Image and
 * location updates that these steps create.
 */
package ch.belletro.gpxm.objects;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import ch.belletro.gpxm.tools.DownloadMedia;
import ch.belletro.gpxm.tools.Image;
import ch.belletro.gpxm.tools.ReaderXml;
import ch.belletro.gpxm.tools.Talker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class GPXm {
	public String ID;
	public String name;
	public String desc;
	public Locale locale = Locale.FRENCH;
	public Bound bound;
	public ArrayList<POI> pois = new ArrayList<POI>();

	private File baseDir;
	private File file;
	private String url;
	private Talker talker;
	private Image image;
	private Activity act;
	private gpsListener loclistener;
	private LocationManager locmanager;
	/**
	 * Field initializers, including emptyBound, run before this body, so newObj gets a non-null
	 * bound.
	 */
	public GPXm(Activity act) {
		this.act = act;
		newObj("", "", emptyBound);
	}

	/**
	 * Files go under mediapath/tracks/id, created here, with the data in id.gpxm inside it; name,
	 * desc and bound stay null until copy fills them.
	 */
	public GPXm(Activity act, String url, String id, String mediapath) {
		this.act = act;
		this.baseDir = new File(mediapath + File.separator + "tracks"
				+ File.separator + id);
		this.baseDir.mkdirs();
		this.url = url;
		ID = id;
		file = new File(mediapath + File.separator + "tracks" + File.separator
				+ id + File.separator + id + ".gpxm");
	}

	// ************************************************************
	// * Events
	// ************************************************************

	/**
	 * Events sent by the GPXm loader.
	 */
	public interface OnGPXmLoad {
		/** Called when the media is downloaded. */
		public void downloadFinished(boolean isDownloaded);

		/** Called when the GPXm is read. (downloads everything) */
		public void objectRead(GPXm gpxm);
	}

	private OnGPXmLoad onGPXmLoad = null;
	private OnGPXmRead onGPXmRead = null;

	public void setOnGPXmLoad(final OnGPXmLoad listener) {
		onGPXmLoad = listener;
	}

	public void setOnGPXmRead(final OnGPXmRead listener) {
		onGPXmRead = listener;
	}

	private void OnDownloadFinished(boolean result) {
		if (onGPXmLoad != null)
			onGPXmLoad.downloadFinished(result);
	}

	/**
	 * Runs on the loading thread. isDataLoaded is set after both callbacks, and it is the flag
	 * that lets gpsListener act on fixes.
	 */
	private void OnObjectRead(GPXm gpxm) {
		if (onGPXmLoad != null)
			onGPXmLoad.objectRead(gpxm);
		if (onGPXmRead != null)
			onGPXmRead.objectRead(gpxm);
		isDataLoaded = true;
	}

	/**
	 * file becomes the path that DownloadMedia returns. isData is set only when that file is
	 * non-empty.
	 */
	public void download() {
		new Thread() {
			public void run() {
				DownloadMedia download = new DownloadMedia(act, baseDir.getAbsolutePath());
				File file = new File(download.get(url, ID + ".gpxm"));
				// The local file shadows the field; assigning the field makes exists() check the
				// downloaded path.
				GPXm.this.file = file;
				if (file.length() > 0) {
					isData = true;
				}
				ReadXMLData(act, file, true);
			}
		}.start();
	}

	public void read() {
		new Thread() {
			public void run() {
				// online is true here too, so OnGPXmLoad gets downloadFinished even when only the
				// stored file is read; isData is never set on this path.
				ReadXMLData(act, file, true);
			}
		}.start();
	}

	public boolean exists() {
		return file.exists();
	}

	/**
	 * Media for each POI goes under baseDir/poiId. POI ids that resolve outside baseDir are
	 * skipped. Only Image media are fetched.
	 */
	private void getMediasStream() {
		for (POI poi : pois) {
			File filedir = new File(baseDir + File.separator + poi.id);
			if (!isWithin(baseDir, filedir)) {
				Log.d("Image", "Invalid POI id (getMediasStream())");
				continue;
			}
			filedir.mkdirs();
			for (Media media : poi.medias) {
				switch (media.type) {
				case Image:
					// The file name is the last '/' segment of the value, e.g. a/b/pic.jpg gives
					// pic.jpg. The break below ends the switch only, so the loop goes on with the
					// next media.
					String path[] = media.value.split("/");
					String fileName = path[path.length - 1];
					if (!isWithin(filedir, new File(filedir, fileName))) {
						Log.d("Image", "Invalid file name (getMediasStream())");
						break;
					}
					DownloadMedia download = new DownloadMedia(act, filedir.getAbsolutePath());
					media.bitmap = download.getBitmap(media.value, fileName);
					// A null bitmap is kept, and Media.launch still hands it to Image.
					if (media.bitmap == null) {
						Log.d("Image", "Download problem (getMediasStream())");
					}
					break;
				case MP3:
					break;
				case TTS:
					break;
				case YouTube:
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Canonical paths resolve .. and links. Requiring base plus a separator keeps /x/ab from
	 * passing as inside /x/a, while the directory itself counts as inside.
	 */
	private static boolean isWithin(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A missing file yields only downloadFinished(false): no parse and no objectRead. isDataLoaded
	 * stays false, so GPS fixes are ignored.
	 */
	private void ReadXMLData(final Activity act, File file, boolean online) {
		if (file.exists()) {
			if (online)
				OnDownloadFinished(true);
			ReaderXml xml = new ReaderXml(act, file.getAbsolutePath());
			copy(xml.getGPXm());
			getMediasStream();
			OnObjectRead(this);
		} else {
			if (online)
				OnDownloadFinished(false);
		}
	}

	/**
	 * Assigns references rather than copies, so this object shares the source's pois list and
	 * bound. ID, url and file are left unchanged.
	 */
	public void copy(final GPXm gpxm) {
		this.bound = gpxm.bound;
		this.desc = gpxm.desc;
		this.locale = gpxm.locale;
		this.name = gpxm.name;
		this.pois = gpxm.pois;
	}

	// ************************************************************
	// * Creation
	// ************************************************************

	private Point emptyPoint = new Point(0, 0);
	/**
	 * Declared after emptyPoint, which it uses; min and max are the same Point object.
	 */
	private Bound emptyBound = new Bound(emptyPoint, emptyPoint);

	private void newObj(String name, String desc, Bound bound) {
		this.name = name;
		this.desc = desc;
		this.bound = bound;
		this.pois = new ArrayList<POI>();
	}

	/**
	 * The prefix test is case-sensitive and falls back to French: en_GB gives ENGLISH, while EN or
	 * es gives FRENCH. A null lang throws.
	 */
	public void setLocale(String lang) {
		locale = Locale.FRENCH;
		if (lang.startsWith("en")) {
			locale = Locale.ENGLISH;
		} else if (lang.startsWith("de")) {
			locale = Locale.GERMAN;
		} else if (lang.startsWith("it")) {
			locale = Locale.ITALIAN;
		}
	}

	public void addPOI(String id, String name, String desc, Point pt, ArrayList<Media> medias, Alarm alarm) {
		pois.add(new POI(id, name, desc, pt, medias, alarm));
	}

	// ************************************************************
	// * Launcher
	// ************************************************************

	private boolean activeGPS = false;
	
	public void setGPS(boolean active){
		if (active) {
			activeGPS = true;
		} else {
			activeGPS = false;
		}
	}
	
	private void enableGPS() {
		// Uses the GPS provider with 0 ms and 0 m minimums, so every fix is delivered. Updates
		// arrive on the calling thread's Looper, which that thread must have.
		locmanager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		loclistener = new gpsListener();
		locmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, loclistener);
	}

	/**
	 * A POI with no alarm, or an alarm of no known unit, is skipped; an alarm's value must parse
	 * as a float. A POI fires once inside its threshold, and isRead clears beyond it so it can
	 * fire again.
	 */
	public void isNearPOI(Location location) {
		if (location != null) {
			for (POI poi : pois) {
				if (poi.alarm == null || poi.alarm.type == null)
					continue;
				Location locPOI = new Location("poi");
				locPOI.setLatitude(poi.pt.lat);
				locPOI.setLongitude(poi.pt.lng);
				// distanceTo gives metres, so a Distance value is in metres; getSpeed gives m/s,
				// so a Duration value is in seconds.
				float distance = location.distanceTo(locPOI);
				float duration = 0;
				switch (poi.alarm.type) {
				case Distance:
					// Example with value 50: a fix at 30 m fires and sets isRead, later fixes at
					// 40 m do nothing, a fix at 60 m clears isRead, and a return to 30 m fires
					// again. Exactly 50 m also fires.
					if (distance <= Float.parseFloat(poi.alarm.value) && !poi.isRead) {
						processPOI(poi);
					} else if(distance > Float.parseFloat(poi.alarm.value)){
						poi.isRead(false);
					}
					break;
				case Duration:
					float speed = location.getSpeed();
					// With zero speed nothing changes. Example: 100 m at 5 m/s is 20 s, which
					// fires when the value is 20 or more.
					if (speed > 0) {
						duration = distance / speed;
						if (duration <= Float.parseFloat(poi.alarm.value) && !poi.isRead) {
							processPOI(poi);
						} else if(duration > Float.parseFloat(poi.alarm.value)){
							poi.isRead(false);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Set by OnObjectRead; gpsListener checks it before each isNearPOI.
	 */
	private boolean isDataLoaded = false;

	/**
	 * Set only by download, when the fetched file is non-empty; activate returns it.
	 */
	private boolean isData = false;
	
	private void processPOI(POI poi) {
		// Marked first, so the next fix inside the threshold does not fire it again. The new
		// Talker and Image replace earlier ones, so kill reaches only the latest.
		poi.isRead(true);
		talker = new Talker(act, locale);
		image = new Image(act);
		for (Media media : poi.medias) {
			media.launch(act, locale, talker, image);
		}
		if (image.getCount() > 0) {
			image.Show();
		}
	}

	public void launchMedia(Media media) {
		talker = new Talker(act, locale);
		image = new Image(act);
		media.launch(act, locale, talker, image);
		if (image.getCount() > 0) {
			image.Show();
		}
	}
	
	/**
	 * Starts GPS updates and registers an OnGPXmRead that checks the last known GPS fix as soon as
	 * a read finishes; this covers only loads that finish after this call. Returns false unless
	 * download saw a non-empty file.
	 */
	public boolean activate() {
		setGPS(true);
		if (activeGPS)
			enableGPS();
		image = new Image(act);
		this.setOnGPXmRead(new OnGPXmRead() {
			@Override
			public void objectRead(GPXm gpxm) {
				// The callback runs on the plain loading thread, so a Looper is prepared there
				// before isNearPOI, which may create a Talker and an Image.
				Looper.prepare();
				isNearPOI(locmanager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
		});
		if (!isData) {
			return false;
		}
		return true;
	}

	/**
	 * Each release is skipped when its object was never created.
	 */
	public void kill() {
		if (image != null) {
			image.dismiss();
		}
		if (talker != null) {
			talker.destroy();
		}
		if (locmanager != null && loclistener != null) {
			locmanager.removeUpdates(loclistener);
		}
	}
	
	private class gpsListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (isDataLoaded) {
				isNearPOI(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public interface OnGPXmRead {
		/** Called when the GPXm is read. (downloads everything) */
		public void objectRead(GPXm gpxm);
	}

}
