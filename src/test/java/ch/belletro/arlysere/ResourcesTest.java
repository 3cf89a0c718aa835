package ch.belletro.arlysere;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** The texts of the paths that no job test takes: offline, an unreadable database, a KMZ still loading, an upgrade. */
	@Test
	public void textsOfTheErrorPathsResolve() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String name : "download_error gpxm_download_error download_in_progress upgrade_title".split(" "))
			assertTrue(name, res.getString(res.getIdentifier(name, "string", "ch.belletro.arlysere")).length() > 0);
	}
}
