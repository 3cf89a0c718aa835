package ch.belletro.gpxm.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import ch.belletro.arlysere.AppRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A GPXm track fetched from the media server, read back from its file, and its alarms near its points. */
@RunWith(AppRunner.class)
public class GPXmTest {
	@Test
	public void downloadsReadsAndPlaysThePointsItComesNear() {
		Activity act = Robolectric.setupActivity(Activity.class);
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		String url = "http://media.example/gpxm.php?trailid=101", dir = act.getFilesDir().getPath();
		List<GPXm> read = new CopyOnWriteArrayList<GPXm>();
		GPXm gpxm = new GPXm(act, url, "101", dir);
		gpxm.setOnGPXmRead(read::add);
		assertFalse(gpxm.exists());
		gpxm.download();
		AppRunner.until("GPXm download", () -> read.size() == 1);
		assertTrue(gpxm.exists());
		assertEquals("Cité médiévale de Conflans", gpxm.name);
		assertEquals(3, gpxm.pois.size());
		POI gate = gpxm.pois.get(1);
		assertEquals("1012", gate.id);
		assertEquals(Alarm.AlarmType.Distance, gate.alarm.type);
		assertEquals(Media.MediaType.Image, gate.medias.get(1).type);
		assertNotNull(gate.medias.get(1).bitmap);
		assertEquals(Alarm.AlarmType.Duration, gpxm.pois.get(2).alarm.type);

		GPXm local = new GPXm(act, url, "101", dir);
		local.setOnGPXmRead(read::add);
		local.read();
		AppRunner.until("GPXm read", () -> read.size() == 2);
		assertEquals(3, local.pois.size());
		assertFalse(local.activate());
		local.kill();
		local.setLocale("en_GB");
		assertEquals(Locale.ENGLISH, local.locale);
		local.setLocale("es");
		assertEquals(Locale.FRENCH, local.locale);

		// Within 30 m of the gate its media play once: the text is spoken, the picture shown.
		assertTrue(gpxm.activate());
		LocationManager gps = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		Location near = new Location(LocationManager.GPS_PROVIDER);
		near.setLatitude(gate.pt.lat + 0.0001);
		near.setLongitude(gate.pt.lng);
		shadowOf(gps).simulateLocation(near);
		AppRunner.idle(100);
		assertTrue(gate.isRead);
		assertFalse(gpxm.pois.get(0).isRead);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(gate.medias.get(0).value, shadowOf(tts).getLastSpokenText());
		assertTrue(shadowOf(act.getApplication()).getLatestPopupWindow().isShowing());

		gpxm.kill();
		assertTrue(shadowOf(tts).isShutdown());
		assertFalse(shadowOf(act.getApplication()).getLatestPopupWindow().isShowing());
	}
}
