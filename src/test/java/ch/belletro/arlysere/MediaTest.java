/*
 * Opens trail details through the list and checks the GPXm section: it is hidden for trail 103 and
 * offered for trail 101. Downloading trail 101's GPXm fills one list with each point's row
 * followed by its media rows. One media speaks its text through TextToSpeech and another opens a
 * popup. The speak button arms alarms that speak a point's text when a simulated fix comes near
 * it.
 */
package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ch.belletro.geotrails.layout.GPXMList;
import ch.belletro.geotrails.layout.GPXMRow;
import ch.belletro.geotrails.layout.GPXMedia;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.gpxm.objects.POI;
import ch.belletro.gpxm.objects.Point;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A trail's GPXm from its details: fetched, listed, its media played, and its alarms armed by the speak button. */
@RunWith(AppRunner.class)
public class MediaTest {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Opens the details of the trail with this id through its row in the list. */
	private static void details(Main main, String id) {
		// The list page is opened first, then each row whose trail has this id is clicked; with no
		// such row nothing is clicked.
		main.findViewById(R.id.btnListDefault).performClick();
		ListView list = (ListView) main.findViewById(R.id.listTrails);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Trail) list.getAdapter().getItem(i)).id.equals(id)) list.performItemClick(null, i, 0);
	}

	/** The TTS engine of the latest Talker, once the device has initialised it. */
	private static ShadowTextToSpeech speech() {
		// Takes the most recently created TextToSpeech and reports a successful init to its
		// listener on every call, so the engine counts as ready before the spoken text is read.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts);
	}

	@Test
	public void detailsFetchTheGPXmListItsMediaAndTheSpeakButtonArmsItsAlarms() {
		Main main = AppRunner.start().get();
		details(main, "103");
		assertEquals(View.GONE, main.findViewById(R.id.gpxmLayout).getVisibility());

		details(main, "101");
		Button more = (Button) main.findViewById(R.id.moreDetails);
		// The download button is enabled only once the GPXm check has ended, and the speak button
		// stays hidden until a GPXm is loaded.
		AppRunner.until("the GPXm check", more::isEnabled);
		assertEquals(main.getString(R.string.gpxm_download), more.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.detSpeak).getVisibility());
		more.performClick();
		ViewGroup list = (ViewGroup) main.findViewById(R.id.gpxmList);
		// Three points, then each point's media: 1, 3 and 2.
		AppRunner.until("the GPXm's points", () -> list.getChildCount() == 3 + 6 && more.isEnabled());
		assertEquals(main.getString(R.string.gpxm_update), more.getText().toString());
		GPXMRow europe = (GPXMRow) list.getChildAt(0);
		assertEquals("Place de l'Europe", text(europe, R.id.gpxmTitle));
		assertEquals(main.getString(R.string.coordinates) + " : " + String.format("%.3f / %.3f", 6.3895f, 45.6752f),
				text(europe, R.id.gpxmCoord));
		// Rows go point then its media: Europe at 0 with media 1, the second point at 2 with media
		// 3 to 5, the third at 6 with media 7 and 8. So the gate is the second point's second
		// media, and child 5, its third, has play disabled.
		GPXMedia welcome = (GPXMedia) list.getChildAt(1), gate = (GPXMedia) list.getChildAt(4);
		assertEquals("La porte", text(gate, R.id.gpxmMediaTitle));
		assertTrue(!list.getChildAt(5).findViewById(R.id.gpxmPlay).isEnabled());
		// A point without a media list gets its row alone.
		ArrayList<POI> pois = new ArrayList<POI>();
		// calculate on a fresh GPXMList appends its row to the list already shown, so that list is
		// shared, not held per instance.
		pois.add(new POI("9", "Sans média", "", new Point(45.68f, 6.39f), null, null));
		new GPXMList().calculate(pois);
		assertEquals(3 + 6 + 1, list.getChildCount());

		welcome.findViewById(R.id.gpxmPlay).performClick();
		assertEquals("Bienvenue à Albertville. La montée vers Conflans commence rue Gambetta.", speech().getLastSpokenText());
		gate.findViewById(R.id.gpxmPlay).performClick();
		AppRunner.idle(100);
		assertTrue(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());

		// The speak button arms the alarms: 30 m from the first point its text is spoken.
		View speak = main.findViewById(R.id.detSpeak);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.performClick();
		Location near = new Location(LocationManager.GPS_PROVIDER);
		// 0.00027 degree of latitude is about 111 km × 0.00027 ≈ 30 m north of Place de l'Europe;
		// the page stays on Details while the alarm speaks.
		near.setLatitude(45.6752 + 0.00027);
		near.setLongitude(6.3895);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
		AppRunner.idle(100);
		assertEquals("Bienvenue à Albertville. La montée vers Conflans commence rue Gambetta.", speech().getLastSpokenText());
		assertEquals(GeoTrails.MENU, GeoTrails.TabMenu.Details);
	}
}
