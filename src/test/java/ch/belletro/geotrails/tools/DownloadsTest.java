/*
 * Runs Downloads.getAll against a local data server and checks what it leaves in the app's files
 * folder. Each test builds a GeoTrails for one data set, seeds that folder with a database file
 * and its .downloaded marker, then runs getAll on a worker thread. The archive downloads go on
 * after that thread returns, so the tests poll the static in-progress flags of Downloads, or the
 * .download.part files, before asserting. One case replaces a stale database and unpacks the KMZ,
 * media and profile archives; the other, for an unknown data set, checks that failed archives
 * leave no .zip, keep their .download.part and throw nothing.
 */
package ch.belletro.geotrails.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import ch.belletro.arlysere.AppRunner;
import ch.belletro.geotrails.main.GeoTrails;
import ch.belletro.geotrails.main.Splash;
import ch.belletro.geotrails.object.Trail;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The data server of the stand-in (stubs/serve), reached through Downloads.getAll as GeoTrails starts it. */
@RunWith(AppRunner.class)
public class DownloadsTest {

	/**
	 * Splash.Start() runs first, then getAll runs on its own thread after Looper.prepare, so that
	 * thread has a looper for anything getAll builds that needs one. The join waits at most 60 s,
	 * and the test goes on even if the thread is still running.
	 */
	private static void getAll() throws InterruptedException {
		Splash.Start();
		Thread loader = new Thread() {
			public void run() {
				Looper.prepare();
				Downloads.getAll();
			}
		};
		loader.start();
		loader.join(60000);
	}

	@Test
	public void olderDatabaseIsReplacedAndArchivesUnpacked() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The data set name "arlysere" fixes the file names used below: arlysere.sqlite and
		// arlysere.downloaded in the files folder.
		new GeoTrails(act, "arlysere", new String[] { "fr" }, null, 0);
		// A complete earlier download whose file is older than the server's: checkUpdateDb asks for a new one.
		File dir = act.getFilesDir();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(dir, "arlysere.sqlite"), null);
		// The table holds a single row, id 7. After the run, five trails from the server with
		// other titles show that the old file was replaced rather than kept.
		old.execSQL("create table Trail (id_point_interet, title, picture, duration_m, real_distance, down_hill, up_hill,"
				+ " activity_id, difficulty_id, alti_max, contact_name, contact_tel_number, contact_email, sum_up,"
				+ " description, created, lng, lat, linked_pois)");
		old.execSQL("insert into Trail (id_point_interet, title) values (7, 'Old trail')");
		old.close();
		// The modification time is set to a fixed early value so the local database is the older
		// file. The call's boolean result is asserted, so a file system that refuses it fails
		// here.
		assertTrue(new File(dir, "arlysere.sqlite").setLastModified(1262304000000L));
		assertTrue(new File(dir, "arlysere.downloaded").createNewFile());

		getAll();
		// Waits at most 300 × 100 ms = 30 s for all three archive flags to clear, and stops as
		// soon as none is set.
		for (int i = 0; i < 300 && (Downloads.inProgressKMZ || Downloads.inProgressMedia || Downloads.inProgressProfil); i++) {
			Thread.sleep(100);
		}

		assertEquals(dir, Downloads.getBaseDir());
		ArrayList<Trail> trails = GeoTrails.DATABASE.getTrails();
		assertEquals(5, trails.size());
		assertEquals("Cité médiévale de Conflans", trails.get(0).title);
		assertEquals(6.3895f, trails.get(0).lng, 1e-4f);
		// The pois field of the first trail counts its points of interest, three for this trail.
		assertEquals(3, trails.get(0).pois);
		// Each trail's picture, KMZ track and profile unpacked into the app's folders.
		for (Trail t : trails) {
			// File.length gives 0 for a missing file, so one check covers both presence and
			// content.
			assertTrue(t.picture, new File(Downloads.getMediaDir(), t.picture).length() > 0);
			assertTrue(t.id, new File(Downloads.getKMZDir(), t.id + ".kmz").length() > 0);
			assertTrue(t.id, new File(Downloads.getProfilDir(), t.id + ".png").length() > 0);
		}
		// Each archive is marked downloaded in its folder, which the first download made, and is no longer due.
		for (File d : new File[] { Downloads.getKMZDir(), Downloads.getMediaDir(), Downloads.getProfilDir() }) {
			assertTrue(d.getName(), new File(d, d.getName() + ".downloaded").exists());
			// A finished archive leaves no .download.part marker in the base folder.
			assertFalse(d.getName(), new File(dir, d.getName() + ".download.part").exists());
		}
	}

	@Test
	public void failedDownloadsAreNotKeptAndStayDue() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// A data set that the server does not have: it answers each of its requests with 404.
		new GeoTrails(act, "nobody", new String[] { "fr" }, null, 0);
		File dir = act.getFilesDir();
		// An empty database with its marker file: the run starts from a local data set that the
		// server cannot update.
		SQLiteDatabase.openOrCreateDatabase(new File(dir, "nobody.sqlite"), null).close();
		assertTrue(new File(dir, "nobody.downloaded").createNewFile());
		final CopyOnWriteArrayList<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception thrown on a thread that getAll starts is collected here instead of ending
		// the run, so the assertion below can report it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));

		getAll();
		String[] archives = { "nobody_kmz", "nobody_media", "nobody_profil" };
		// Polls up to 30 times until all three .download.part files exist. Once they do, it waits
		// one more second for the 404 answers to be handled, then stops; before that, each try
		// sleeps 100 ms.
		for (int i = 0; i < 30; i++) {
			boolean started = true;
			for (String name : archives) started &= new File(dir, name + ".download.part").exists();
			Thread.sleep(started ? 1000 : 100);
			if (started) break;
		}
		// The handler is restored before any assertion, so a failed check does not leave it
		// installed for later tests.
		Thread.setDefaultUncaughtExceptionHandler(before);

		// Comparing with an empty list puts any collected exceptions into the failure message.
		assertEquals(new ArrayList<Throwable>(), thrown);
		for (String name : archives) {
			assertFalse(name, new File(dir, name + ".zip").exists());
			// The .download.part file stays, which is what keeps the archive due for the next run.
			assertTrue(name, new File(dir, name + ".download.part").exists());
		}
	}
}
