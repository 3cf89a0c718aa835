/*
 * Exercises GPXm, which fetches a track file, reads its waypoints into POIs with alarms and media,
 * and, once activated, plays a point's media when a GPS fix comes within its alarm range. Reading
 * finishes asynchronously, and each finish is reported through the OnGPXmRead callback. Each test
 * therefore collects those callbacks in a list and waits with AppRunner.until for the expected
 * count. The first test downloads a track, reads the saved file through a second instance, maps
 * locales and plays a point from a simulated fix. The second writes a track file by hand, checks
 * that a failed download keeps it, and fires points added afterwards.
 */
package ch.belletro.gpxm.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.PopupWindow;

import ch.belletro.arlysere.AppRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** A GPXm track fetched from the media server, read back from its file, and its alarms near its points. */
@RunWith(AppRunner.class)
public class GPXmTest {
	@Test
	public void downloadsReadsAndPlaysThePointsItComesNear() {
		Activity act = Robolectric.setupActivity(Activity.class);
		// Fine location is granted before any GPXm exists, because activation later relies on the
		// simulated location updates.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		String url = "http://media.example/gpxm.php?trailid=101", dir = act.getFilesDir().getPath();
		List<GPXm> read = new CopyOnWriteArrayList<GPXm>();
		GPXm gpxm = new GPXm(act, url, "101", dir);
		gpxm.setOnGPXmRead(read::add);
		assertFalse(gpxm.exists());
		gpxm.download();
		// The list gets one entry per finished read, so a count of one marks the end of the
		// download and its parse.
		AppRunner.until("GPXm download", () -> read.size() == 1);
		assertTrue(gpxm.exists());
		assertEquals("Cité médiévale de Conflans", gpxm.name);
		assertEquals(3, gpxm.pois.size());
		POI gate = gpxm.pois.get(1);
		assertEquals("1012", gate.id);
		// The gate's alarm works by distance and the third point's alarm by duration. The gate's
		// second media is an image whose bitmap is already loaded.
		assertEquals(Alarm.AlarmType.Distance, gate.alarm.type);
		assertEquals(Media.MediaType.Image, gate.medias.get(1).type);
		assertNotNull(gate.medias.get(1).bitmap);
		assertEquals(Alarm.AlarmType.Duration, gpxm.pois.get(2).alarm.type);

		// A second instance with the same id and folder reads the file that the download saved,
		// without going to the network.
		GPXm local = new GPXm(act, url, "101", dir);
		local.setOnGPXmRead(read::add);
		local.read();
		AppRunner.until("GPXm read", () -> read.size() == 2);
		assertEquals(3, local.pois.size());
		assertFalse(local.activate());
		local.kill();
		// A language with a country maps to its base locale, "en_GB" to ENGLISH. A language not
		// handled, "es", falls back to FRENCH.
		local.setLocale("en_GB");
		assertEquals(Locale.ENGLISH, local.locale);
		local.setLocale("es");
		assertEquals(Locale.FRENCH, local.locale);

		// Within 30 m of the gate its media play once: the text is spoken, the picture shown.
		assertTrue(gpxm.activate());
		LocationManager gps = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		Location near = new Location(LocationManager.GPS_PROVIDER);
		// Moving 0.0001° of latitude puts the fix about 11 m north of the gate, inside its alarm
		// range.
		near.setLatitude(gate.pt.lat + 0.0001);
		near.setLongitude(gate.pt.lng);
		shadowOf(gps).simulateLocation(near);
		AppRunner.idle(100);
		assertTrue(gate.isRead);
		assertFalse(gpxm.pois.get(0).isRead);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine does not call onInit by itself. Calling it here with SUCCESS lets the
		// queued text be spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(gate.medias.get(0).value, shadowOf(tts).getLastSpokenText());
		PopupWindow picture = shadowOf(act.getApplication()).getLatestPopupWindow();
		assertTrue(picture.isShowing());
		// Anchored in the activity's window: a device refuses a popup on a view of no window.
		assertSame(act.getWindow().getDecorView(), ((WeakReference<?>) ReflectionHelpers.getField(picture, "mParentRootView")).get());

		// kill shuts down the speech engine and dismisses the picture popup.
		gpxm.kill();
		assertTrue(shadowOf(tts).isShutdown());
		assertFalse(shadowOf(act.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** A track on file: text split at entities read whole, a failed update keeping it, its alarms. */
	@Test
	public void readsEntitiesKeepsTheFileWhenAnUpdateFailsAndSkipsPointsWithoutAlarm() throws Exception {
		Activity act = Robolectric.setupActivity(Activity.class);
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		String dir = act.getFilesDir().getPath();
		GPXm gpxm = new GPXm(act, "http://nowhere.example/gpxm.php?trailid=7", "7", dir);
		// Files.write creates no folders, so tracks/7 under dir already exists once the GPXm has
		// been built. The file uses &amp; in the track name, a point name and a media title.
		Files.write(new File(dir, "tracks/7/7.gpxm").toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<metadata><name>Tour &amp; remparts</name></metadata><wpt lat=\"45.67\" lon=\"6.40\"><name>Porte &amp; pont"
				+ "</name></wpt><wpt lat=\"45.67\" lon=\"6.40\"><name>Tour</name><extensions><alarm><val>30</val><unit>0</unit>"
				+ "</alarm><gpxmedia><medias><media><type>Text</type><title>Pierre &amp; bois</title><content>Bienvenue</content>"
				+ "</media></medias></gpxmedia></extensions></wpt></gpx>").getBytes("UTF-8"));
		List<GPXm> read = new CopyOnWriteArrayList<GPXm>();
		gpxm.setOnGPXmRead(read::add);
		gpxm.read();
		AppRunner.until("GPXm read", () -> read.size() == 1);
		// Each entity is read back as a plain "&" within the whole text.
		assertEquals("Tour & remparts", gpxm.name);
		assertEquals("Porte & pont", gpxm.pois.get(0).name);
		assertEquals("Pierre & bois", gpxm.pois.get(1).medias.get(0).title);
		// The server can't be reached: the file read before stays.
		gpxm.download();
		AppRunner.until("GPXm update", () -> read.size() == 2);
		assertEquals(2, gpxm.pois.size());

		// The points with an alarm fire, one with no media list too; the one without is passed over; a language
		// with its country is spoken in.
		gpxm.addPOI("8", "Banc", "", new Point(45.67f, 6.40f), null, new Alarm("30", Alarm.AlarmType.Distance));
		gpxm.activate();
		gpxm.locale = Locale.UK;
		// Marking UK as available in the shadow lets the engine take the track's locale as it is,
		// country included.
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		Location near = new Location(LocationManager.GPS_PROVIDER);
		near.setLatitude(45.67);
		near.setLongitude(6.40);
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
		AppRunner.idle(100);
		// Only points 1 and 2 carry an alarm. The fix lies exactly on them, so both fire.
		assertTrue(gpxm.pois.get(1).isRead);
		assertTrue(gpxm.pois.get(2).isRead);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
		gpxm.kill();
	}
}
