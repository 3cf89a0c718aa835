package ch.belletro.arlysere;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void committedNumbersAndNamesReachTheSameResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", "ch.belletro.arlysere"));
		assertEquals("Arlysère", res.getString(R.string.app_name));
		assertEquals(R.style.AppTheme, res.getIdentifier("AppTheme", "style", "ch.belletro.arlysere"));
	}
}
