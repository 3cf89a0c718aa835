/*
 * Starts Main under AppRunner and checks the trail pages from the user's side. The list is sorted
 * by distance from the last known fix and filtered by the search box. The details page offers
 * dial, mail, profile and map buttons. Bookmarks must survive a reload of the stored ids, and the
 * find bars' result count must match a filter recomputed over GeoTrails.TRAILS.
 */
package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.belletro.geotrails.layout.List;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.GeoTrails.TabMenu;
import ch.belletro.geotrails.object.Trail;
import ch.belletro.geotrails.tools.Downloads;
import ch.belletro.geotrails.tools.Format;
import ch.belletro.geotrails.tools.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** The list, search, details, bookmarks and find pages, run from Main against the stand-in server. */
@RunWith(AppRunner.class)
public class TrailsTest {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Main main, int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	private static ListView list(Main main) {
		main.findViewById(R.id.btnListDefault).performClick();
		return (ListView) main.findViewById(R.id.listTrails);
	}

	/** The row view the list shows at a position. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row on each call, so two calls return
		// different view objects.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * distanceBetween writes the metres from the fix to the trail's start into m[0].
	 */
	private static float metres(Location from, Trail t) {
		float[] m = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), t.lat, t.lng, m);
		return m[0];
	}

	/** Opens a trail's details as the user does, through its row in the list. */
	private static void details(Main main, Trail trail) {
		ListView list = list(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Trail) list.getAdapter().getItem(i)).id.equals(trail.id)) list.performItemClick(null, i, 0);
		assertEquals(TabMenu.Details, GeoTrails.MENU);
	}

	@Test
	public void listShowsTheTrailsNearestFirstAndTheSearchBoxFiltersThem() {
		// The activity is only built, so the last known GPS fix is in place before Main starts and
		// sorts the list from it.
		ActivityController<Main> controller = AppRunner.build();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(6.45);
		here.setLatitude(45.70);
		shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Main main = AppRunner.start(controller).get();
		AppRunner.until("pictures", () -> !Downloads.inProgressMedia);

		ListView list = list(main);
		ListAdapter rows = list.getAdapter();
		assertEquals(GeoTrails.TRAILS.size(), rows.getCount());
		// Distances from the fix must never decrease down the list, with ties allowed.
		for (int i = 1; i < rows.getCount(); i++)
			assertTrue(metres(here, (Trail) rows.getItem(i - 1)) <= metres(here, (Trail) rows.getItem(i)));
		Trail first = (Trail) rows.getItem(0);
		View row = row(list, 0);
		assertEquals(first.title, text(row, R.id.rowTitle));
		assertEquals(first.sum_up, text(row, R.id.rowSummary));
		assertEquals("> " + main.getString(R.string.title_duration) + " : " + Format.getHour(first.duration_m), text(row, R.id.rowDuration));
		assertTrue(text(row, R.id.rowDifficulty).startsWith("> " + main.getString(R.string.title_difficulty) + " : "));
		assertTrue(text(row, R.id.rowActivity).startsWith("> " + main.getString(R.string.title_activity) + " : "));
		assertTrue(((ImageView) row.findViewById(R.id.rowImage)).getDrawable() != null);
		assertEquals(View.GONE, row.findViewById(R.id.loadImage).getVisibility());

		// The search box keeps the trails whose title or text holds the word; a word no trail has leaves none.
		String word = first.title.substring(first.title.lastIndexOf(' ') + 1).toUpperCase();
		// The last word of the first title is searched upper-cased; a title such as "Fort du Mont"
		// gives "MONT".
		TextView search = (TextView) main.findViewById(R.id.searchText);
		search.setText(word);
		// The expected count matches title plus description, upper-cased, so a trail holding the
		// word only in its text counts too.
		int found = 0;
		for (Trail t : GeoTrails.TRAILS)
			if ((t.title + " " + t.description).toUpperCase().contains(word)) found++;
		assertEquals(found, rows.getCount());
		search.setText("nowhere-such-trail");
		assertEquals(0, rows.getCount());
		main.findViewById(R.id.searchClear).performClick();
		assertEquals(GeoTrails.TRAILS.size(), rows.getCount());

		// After the search is cleared, row 0 is again the nearest trail, so its click opens
		// first's details.
		list.performItemClick(null, 0, 0);
		assertEquals(first.title, text(main, R.id.detTitle));

		// A list built later shows the same rows.
		new List(List.Type.List);
		assertEquals(GeoTrails.TRAILS.size(), list(main).getAdapter().getCount());
	}

	@Test
	public void detailsShowTheTrailAndOfferDialMailAndProfile() {
		Main main = AppRunner.start().get();
		// Takes the last trail with a phone, a mail address and both climbs above zero, or trail 0
		// if none has all four.
		Trail trail = GeoTrails.TRAILS.get(0);
		for (Trail t : GeoTrails.TRAILS)
			if (t.contact_tel_number.length() > 0 && t.contact_email.length() > 0 && t.up_hill > 0 && t.down_hill > 0) trail = t;
		// The profile image is stored as id.png in the profile directory, and the test waits for
		// it and the pictures.
		File profile = new File(Downloads.getProfilDir(), trail.id + ".png");
		AppRunner.until("profile and picture", () -> !Downloads.inProgressMedia && profile.exists());
		details(main, trail);

		assertEquals(trail.title, text(main, R.id.detTitle));
		assertEquals(Format.getHour(trail.duration_m), text(main, R.id.detDuration));
		assertEquals(String.valueOf(trail.up_hill), text(main, R.id.detUpHill));
		assertEquals(String.valueOf(trail.down_hill), text(main, R.id.detDownHill));
		assertEquals(trail.contact_name, text(main, R.id.detContact));
		assertEquals(trail.sum_up + "\n\n" + trail.description, text(main, R.id.detDescription));
		assertTrue(((ImageView) main.findViewById(R.id.detImage)).getDrawable() != null);

		main.findViewById(R.id.detPhone).performClick();
		// Started intents are taken in order; the phone button starts ACTION_VIEW on a tel: URI.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:" + trail.contact_tel_number, dial.getDataString());
		main.findViewById(R.id.detMail).performClick();
		// The mail intent comes wrapped in a chooser, so the ACTION_SEND is read from its
		// EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(trail.contact_email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		main.findViewById(R.id.detProfil).performClick();
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(((ImageView) popup.getContentView().findViewById(R.id.profilImage)).getDrawable() != null);
		popup.getContentView().findViewById(R.id.profilClose).performClick();
		assertFalse(popup.isShowing());

		main.findViewById(R.id.detMap).performClick();
		assertEquals(TabMenu.Map, GeoTrails.MENU);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mapDetailsLayout).getVisibility());
	}

	@Test
	public void bookmarkButtonsKeepTheTrailInTheBookmarkTab() {
		Main main = AppRunner.start().get();
		ListView list = list(main);
		Trail trail = (Trail) list.getAdapter().getItem(0);
		// The bookmark icon on the same row view swaps from add to remove on the click.
		ImageView mark = (ImageView) row(list, 0).findViewById(R.id.rowBookmark);
		assertEquals(R.drawable.picto_bookmark_add, shadowOf(mark.getDrawable()).getCreatedFromResId());
		mark.performClick();
		assertEquals(R.drawable.picto_bookmark_remove, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// A new start reads the bookmarks back from bookmarks.bin (Downloads.getAll).
		Misc.Bookmarks = new ArrayList<String>();
		Misc.readBookmarks();
		assertEquals(Collections.singletonList(trail.id), Misc.Bookmarks);
		main.findViewById(R.id.btnBookmarksDefault).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(trail.title, text(row(list, 0), R.id.rowTitle));

		// Removing the bookmark then reopening the tab empties it, and a fresh read finds nothing
		// stored.
		row(list, 0).findViewById(R.id.rowBookmark).performClick();
		main.findViewById(R.id.btnBookmarksDefault).performClick();
		assertEquals(0, list.getAdapter().getCount());
		Misc.readBookmarks();
		assertTrue(Misc.Bookmarks.isEmpty());
	}

	@Test
	public void findBarsCountTheTrailsAndTheResultButtonListsThem() {
		Main main = AppRunner.start().get();
		main.findViewById(R.id.btnFindDefault).performClick();
		Button result = (Button) main.findViewById(R.id.findResultButton);
		assertFalse(result.isEnabled());

		Trail trail = GeoTrails.TRAILS.get(0);
		// Distinct activity ids are kept sorted, and headSet counts those below the trail's id, so
		// +1 gives its 1-based rank: with ids {1, 2, 3} and activity 2, headSet holds 1 and the
		// bar goes to 2.
		TreeSet<Integer> activities = new TreeSet<Integer>();
		for (Trail t : GeoTrails.TRAILS) activities.add(t.activity_id);
		SeekBar duration = (SeekBar) main.findViewById(R.id.findDurationSeekBar);
		// The duration bar steps by 30 minutes, rounded up and capped at the bar's maximum: 95
		// minutes gives (95 + 29) / 30 = 4, a 120-minute limit.
		int half = Math.min(duration.getMax(), (trail.duration_m + 29) / 30);
		((SeekBar) main.findViewById(R.id.findActivitySeekBar)).setProgress(activities.headSet(trail.activity_id).size() + 1);
		((SeekBar) main.findViewById(R.id.findDifficultySeekBar)).setProgress(trail.difficulty_id);
		duration.setProgress(half);
		AppRunner.idle(100);
		assertEquals(main.getString(main.getResources().getIdentifier("rando_activity_" + trail.activity_id, "string",
				main.getPackageName())), text(main, R.id.findActivityValue));

		// A difficulty or duration of 0 matches every trail, and the activity must always match.
		int count = 0;
		for (Trail t : GeoTrails.TRAILS)
			if (t.activity_id == trail.activity_id && (trail.difficulty_id == 0 || t.difficulty_id == trail.difficulty_id)
					&& (half == 0 || t.duration_m <= half * 30)) count++;
		assertTrue(result.isEnabled());
		assertEquals(main.getString(R.string.findResult) + " (" + count + ")", result.getText().toString());

		// The result button opens the search list with exactly that many rows, and back returns to
		// Find.
		result.performClick();
		assertEquals(TabMenu.SearchList, GeoTrails.MENU);
		assertEquals(count, ((ListView) main.findViewById(R.id.listTrails)).getAdapter().getCount());
		main.findViewById(R.id.btnBack).performClick();
		assertEquals(TabMenu.Find, GeoTrails.MENU);
	}
}
