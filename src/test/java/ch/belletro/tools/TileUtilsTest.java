package ch.belletro.tools;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TileUtilsTest {

	@Test
	public void metersToPixels() {
		// The world is 256 * 2^zoom pixels wide, counted from its south-west corner.
		assertArrayEquals(new int[] { 128, 128 }, TileUtils.MetersToPixels(0, 0, 0));
		assertArrayEquals(new int[] { 0, 1024 }, TileUtils.MetersToPixels(-20037508.342789244, 20037508.342789244, 2));
		// One pixel is about 9.55 m at zoom 14.
		assertArrayEquals(new int[] { 2097152 + 10, 2097152 - 11 }, TileUtils.MetersToPixels(96, -96, 14));
	}
}
