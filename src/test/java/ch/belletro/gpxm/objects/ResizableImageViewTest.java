package ch.belletro.gpxm.objects;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizableImageViewTest {

	@Test
	public void keepsProportionsAtGivenWidth() {
		ResizableImageView iv = new ResizableImageView(RuntimeEnvironment.getApplication());
		iv.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		iv.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(600, iv.getMeasuredWidth());
		assertEquals(300, iv.getMeasuredHeight());
	}
}
