package ch.belletro.gpxm.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

/**
 * An ImageView that takes the width it gets and the height that keeps its image's proportions.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
