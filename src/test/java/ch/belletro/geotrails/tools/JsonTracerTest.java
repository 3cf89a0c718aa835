package ch.belletro.geotrails.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tracker of the stand-in server (stubs/serve), read as Map reads it. */
@RunWith(RobolectricTestRunner.class)
public class JsonTracerTest {
	private static final String URL = "http://mobile.mapservice.example/tracker/index.php?action=getLastPositions&project_id=";

	@Test
	public void coloursAreReadByCodeOrByName() {
		ArrayList<JsonTracer.Tracer> tracers = new JsonTracer(URL + "2").getTracers();
		assertEquals(3, tracers.size());
		assertEquals("Ligne 1 Albertville - Ugine", tracers.get(0).title);
		assertEquals(Color.RED, tracers.get(0).color);
		assertEquals(Color.parseColor("#0066CC"), tracers.get(1).color);
		// A name that Color does not know takes the tracer's own value.
		assertEquals(Color.parseColor("#ED7F10"), tracers.get(2).color);
	}

	@Test
	public void answerThatIsNoJsonGivesNoTracers() {
		assertEquals(0, new JsonTracer("http://mobile.mapservice.example/tracker/none.php").getTracers().size());
	}
}
