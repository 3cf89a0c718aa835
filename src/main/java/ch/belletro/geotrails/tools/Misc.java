/*
 * Static helpers for trail screens: a bookmark toggle button, a map button, a speak button, one
 * current GPXm shared across calls, and ordering trails by distance. Bookmarks live in a static
 * list that readBookmarks loads from a file and every change writes back to it. MediaSupport holds
 * the numeric ID of the trail whose media is on, and both the speak button's tint and its click
 * read it. Loading the class reads GeoTrails.ACTIVITY and Downloads.saveDir, so both must exist
 * before first use, and readBookmarks must run before saved bookmarks can show.
 */
package ch.belletro.geotrails.tools;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import ch.belletro.geotrails.layout.GPXMedia;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.gpxm.objects.GPXm;
import ch.belletro.gpxm.objects.Media;
import ch.belletro.gpxm.objects.POI;
import ch.belletro.object.GIWgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Misc {
	/**
	 * Read once when the class loads; res with pack turns drawable and color names into resource
	 * ids.
	 */
	private static Resources res = GeoTrails.ACTIVITY.getResources();
	private static String pack = GeoTrails.ACTIVITY.getPackageName();

	public static void setupBookmarkButton(final String id, final ImageView iv) {
		showBookmark(id, iv);
	}

	/**
	 * Sets the remove or add icon from the current state and installs a click listener that
	 * captures that state. Each click toggles the bookmark and calls this method again, so the
	 * icon and listener follow the new state. Returns the state found before any click.
	 */
	private static boolean showBookmark(final String id, final ImageView iv) {
		GeoTrails.DATABASE.openDatabase();
		final boolean isBookmark = isBookmark(id);
		if (isBookmark(id)) {
			iv.setImageResource(res.getIdentifier("picto_bookmark_remove",
					"drawable", pack));
		} else {
			iv.setImageResource(res.getIdentifier("picto_bookmark_add",
					"drawable", pack));
		}
		GeoTrails.DATABASE.close();

		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoTrails.DATABASE.openDatabase();
				if (isBookmark) {
					removeBookmark(id);
				} else {
					addBookmark(id);
				}
				GeoTrails.DATABASE.close();
				Misc.showBookmark(id, iv);
			}
		});
		return isBookmark;
	}

	public static ArrayList<String> Bookmarks = new ArrayList<String>();
	/**
	 * Built once at class load from Downloads.saveDir; readBookmarks and saveBookmarks both use
	 * this one file.
	 */
	private final static String BOOKMARKS_BIN = Downloads.saveDir
			.getAbsolutePath() + File.separator + "bookmarks.bin";

	/**
	 * Replaces Bookmarks with the stored list. On any failure, including a first run with no file,
	 * the stack trace is printed and the current list stays, which is empty at start.
	 */
	public static void readBookmarks() {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(new File(
					BOOKMARKS_BIN)));
			Bookmarks = (ArrayList<String>) ois.readObject();
			ois.close();
		} catch (final StreamCorruptedException e) {
			e.printStackTrace();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole list over the file each time; errors are only printed, so the list in
	 * memory can differ from the file.
	 */
	private static void saveBookmarks() {
		try {
			final ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(new File(BOOKMARKS_BIN)));
			oos.writeObject(Bookmarks);
			oos.flush();
			oos.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No duplicate check: an id added twice is stored twice, and removeBookmark drops every match.
	 */
	private static void addBookmark(final String id) {
		Bookmarks.add(id);
		saveBookmarks();
	}

	private static void removeBookmark(final String id) {
		ArrayList<String> kept = new ArrayList<String>();
		for (String bookmark : Bookmarks) {
			// matches tests the whole string against id read as a regular expression; for an id
			// without regex metacharacters that is plain equality.
			if (!bookmark.matches(id)) {
				kept.add(bookmark);
			}
		}
		Bookmarks = kept;
		saveBookmarks();
	}

	private static boolean isBookmark(final String id) {
		boolean isBookmark = false;
		for (String bookmark : Bookmarks) {
			if (bookmark.matches(id)) {
				isBookmark = true;
				break;
			}
		}
		return isBookmark;
	}

	public static void setupMapButton(final Trail trail, final ImageView iv) {
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				GeoTrails.Show(GeoTrails.TabMenu.Map);
				GeoTrails.Map.selectTrail(trail);
			}
		});
	}

	private static GPXMedia gpxmMedia;
	public static ImageView Speak;
	public static GPXm gpxm;
	/**
	 * Numeric ID of the trail whose media is on, or -1 for none; comparisons use
	 * Integer.parseInt(gpxm.ID), which throws NumberFormatException for a non-numeric ID.
	 */
	public static int MediaSupport = -1;

	/**
	 * Here and in the listener, gpxm is the parameter, not the static field. The button shows only
	 * with media support and at least one POI with an alarm, tinted btnselected when this trail is
	 * the active one and gray otherwise.
	 */
	public static void setupSpeakButton(final GPXm gpxm, ImageView speak) {
		Speak = speak;

		boolean isAlarm = false;

		if (gpxm.exists()) {
			for (POI poi : gpxm.pois) {
				if (poi.alarm != null) {
					isAlarm = true;
				}
			}
		}

		if (GeoTrails.isMediaSupport && isAlarm) {
			Speak.setVisibility(View.VISIBLE);
			Speak.setClickable(true);
			if (MediaSupport == Integer.parseInt(gpxm.ID)) {
				Speak.setColorFilter(res.getColor(res.getIdentifier(
						"btnselected", "color", pack)));
			} else {
				Speak.setColorFilter(Color.GRAY);
			}
		} else {
			Speak.setVisibility(View.GONE);
			Speak.setClickable(false);
		}

		// On the active trail a click stops it and sets MediaSupport to -1; on another trail it
		// stops this gpxm, then plays and activates only if launchMedia stored a GPXMedia earlier.
		Speak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (GeoTrails.isMediaSupport) {
					if (MediaSupport == Integer.parseInt(gpxm.ID)) {
						if (gpxm != null) {
							gpxm.kill();
						}
						Speak.setColorFilter(Color.GRAY);
						MediaSupport = -1;
					} else {
						if (gpxm != null) {
							gpxm.kill();
						}
						if (gpxmMedia != null) {
							gpxmMedia.play();
							gpxm.activate();
							Speak.setColorFilter(res.getColor(res
									.getIdentifier("btnselected", "color",
											pack)));
							MediaSupport = Integer.parseInt(gpxm.ID);
						}
					}
				}
			}
		});
	}

	private static String MediaPath = "http://media.example/gpxm.php?trailid=";
	/**
	 * Stops the previous static GPXm (images, speech, GPS updates) before replacing it. download
	 * runs on its own thread, so the returned object is still unfilled when this returns.
	 */
	public static GPXm getGPXM(final Trail trail) {
		if (gpxm != null) {
			gpxm.kill();
		}
		gpxm = new GPXm(GeoTrails.ACTIVITY, MediaPath + trail.id, trail.id,
				Downloads.getBaseDir().getAbsolutePath());
		gpxm.download();
		return gpxm;
	}

	/**
	 * Reads the stored file on a background thread; unlike getGPXM, the previous instance is not
	 * killed first.
	 */
	public static GPXm readGPXM(final Trail trail) {
		gpxm = new GPXm(GeoTrails.ACTIVITY, MediaPath + trail.id, trail.id,
				Downloads.getBaseDir().getAbsolutePath());
		gpxm.read();
		return gpxm;
	}

	/**
	 * Needs gpxm and Speak already set by getGPXM or readGPXM and by setupSpeakButton.
	 * MediaSupport is left unchanged.
	 */
	public static void stopGPXM() {
		gpxm.kill();
		Speak.setVisibility(View.VISIBLE);
		Speak.setClickable(true);
		Speak.setColorFilter(Color.GRAY);
	}

	/**
	 * Stores gpxmedia so that a later Speak click can play it, then shows this one media through
	 * the current gpxm.
	 */
	public static void launchMedia(Media media, GPXMedia gpxmedia) {
		stopGPXM();
		gpxmMedia = gpxmedia;
		gpxm.launchMedia(media);
	}

	/**
	 * Spherical law of cosines on the degrees turned into radians. The result is the central angle
	 * in radians, not a length. Either point null gives 0.0; equal points give acos(1) = 0.
	 */
	public static Double getDistance(GIWgs pt1, GIWgs pt2) {
		Double distance = 0.0;
		if (pt1 != null && pt2 != null) {
			distance = Math.acos(Math.sin(Math.toRadians(pt1.latitude)) * Math.sin(Math.toRadians(pt2.latitude))
					+ Math.cos(Math.toRadians(pt1.latitude)) * Math.cos(Math.toRadians(pt2.latitude))
					* Math.cos(Math.toRadians(pt1.longitude - pt2.longitude)));
		}
		return distance;
	}

	/**
	 * Writes distanceToUser into each given trail and returns a new list of the same trails,
	 * sorted nearest first; the input list keeps its order.
	 */
	public static ArrayList<Trail> orderByDistance(ArrayList<Trail> trails,
			GIWgs point) {
		ArrayList<Trail> trailsWithLength = new ArrayList<Trail>();
		for (Trail t : trails) {
			t.distanceToUser = getDistance(new GIWgs(t.lng, t.lat), point);
			trailsWithLength.add(t);
		}

		Collections.sort(trailsWithLength, new Comparator<Trail>() {
			public int compare(Trail t1, Trail t2) {
				Double one = t1.distanceToUser;
				Double two = t2.distanceToUser;
				return one.compareTo(two);
			}
		});
		return trailsWithLength;
	}
}
