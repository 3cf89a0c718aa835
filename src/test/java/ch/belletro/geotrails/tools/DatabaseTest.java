/*
 * Starts the app so that GeoTrails.DATABASE holds the downloaded trails, then checks its counts,
 * maxima and queries. It then checks a delete and update, and an update round driven by
 * JsonDownload's reply. Last, no cursor of the trail query may have been collected while still
 * open.
 */
package ch.belletro.geotrails.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.StrictMode;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.object.Trail;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Database's queries on the trails the app downloaded, and its update and delete from JsonDownload's JSON. */
@RunWith(AppRunner.class)
public class DatabaseTest {
	@Test
	public void queriesThenUpdatesAndDeletesFromTheDataServer() {
		// Cursors of the trail queries that are collected while still open are reported here.
		final CopyOnWriteArrayList<String> leaked = new CopyOnWriteArrayList<String>();
		// Runnable::run calls the penalty listener on the reporting thread, and each leak message
		// is kept for the check at the end.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> leaked.add(v.getMessage())).build());
		AppRunner.start();
		Database db = GeoTrails.DATABASE;
		db.openDatabase();
		assertEquals("5", db.getCount());
		assertEquals("2026-06-01 16:20:00", db.getMaxDate());
		assertEquals("conflans.png", db.getPicture("101"));
		assertEquals("", db.getPicture("999"));
		assertEquals(3, db.getMaxActivity());
		assertEquals(3, db.getMaxDifficulty());
		assertEquals(334, db.getMaxDuration());
		assertTrue(db.existActivity(2));
		assertFalse(db.existActivity(4));
		Trail found = db.getTrails("where activity_id = 1 and difficulty_id = 2").get(0);
		assertEquals("Fort du Mont", found.title);
		assertEquals(6.4018f, found.lng, 0);
		assertEquals(2, found.pois);
		Misc.Bookmarks = new java.util.ArrayList<String>(Collections.singletonList("105"));
		assertEquals("Tour du lac de Saint-Guérin", db.getBookmarks().get(0).title);

		// Ids are passed as one comma-separated string; this call removes 104 and 105, as the id
		// list below shows.
		db.delete("104, ,105");
		found.id = "999";
		db.update(new java.util.ArrayList<Trail>(Collections.singletonList(found)));
		assertEquals(Arrays.asList("101", "102", "103", "999"), db.getTrailIds());

		// The server sends the trails created after the date and names the ids it no longer has.
		JsonDownload json = new JsonDownload("http://www.hikedata.example/getData.php?master=arlysere&lang=fr"
				+ "&action=getUpdates&date=2026-05-01&ids=101,102,103,999");
		// The reply adds back 104 and 105 and names 999 for deletion.
		db.update(json.getUpdates());
		assertEquals("999", json.getDeletes());
		db.delete(json.getDeletes());
		assertEquals(Arrays.asList("101", "102", "103", "104", "105"), db.getTrailIds());
		assertEquals("Signal de Bisanne", db.getTrails("where id_point_interet = 104").get(0).title);
		db.close();
		// Collecting garbage and running finalizers makes any unclosed cursor report itself; a
		// message with the trail query's columns fails the test.
		System.gc();
		System.runFinalization();
		for (String leak : leaked) assertFalse(leak, leak.contains("id_point_interet,title"));
	}
}
