package ch.belletro.geotrails.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void vehiclesMoveBetweenFetches() throws InterruptedException {
		ArrayList<JsonTracer.Tracer> first = new JsonTracer(URL + "2").getTracers();
		Thread.sleep(1500);
		ArrayList<JsonTracer.Tracer> second = new JsonTracer(URL + "2").getTracers();

		assertEquals(3, first.size());
		assertEquals(3, second.size());
		for (int i = 0; i < first.size(); i++) {
			assertEquals(first.get(i).id, second.get(i).id);
			assertTrue(first.get(i).lat != second.get(i).lat || first.get(i).lon != second.get(i).lon);
			// Near Albertville.
			assertEquals(6.4, first.get(i).lon, 0.3);
			assertEquals(45.7, first.get(i).lat, 0.2);
		}
		assertEquals("Ligne 1 Albertville - Ugine", first.get(0).title);
		assertEquals(Color.RED, first.get(0).color);
		assertEquals(Color.parseColor("#0066CC"), first.get(1).color);
		// A name that Color does not know takes the tracer's own value.
		assertEquals(Color.parseColor("#ED7F10"), first.get(2).color);
	}

	@Test
	public void answerThatIsNoJsonGivesNoTracers() {
		assertEquals(0, new JsonTracer("http://mobile.mapservice.example/tracker/none.php").getTracers().size());
	}
}
