package com.renvinor.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * A default label class that can hold a title and an optional description.
 * 
 */
public class DefaultLabel extends Label {
	private static final Typeface boldTypeface = Typeface.create("Arial", Typeface.BOLD);
	private static final Typeface regularTypeface = Typeface.create("Arial", Typeface.NORMAL);
	/**
	 * The outer triangle is 15 wide and 15 tall; the inner one is inset 2 px per side and is 12
	 * tall, so white over black leaves an outline matching the 2 px box border.
	 */
	private static final Path outerArrowPath = new Path();
	private static final Path innerArrowPath = new Path();

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String title;
	private String description;
	private int titleHeight;
	private int descriptionHeight;
	private int labelWidth;
	private int labelHeight;

	static {
		outerArrowPath.moveTo(0, 0);
		outerArrowPath.lineTo(15, 0);
		outerArrowPath.lineTo(7, 15);
		outerArrowPath.lineTo(0, 0);
		innerArrowPath.moveTo(2, 0);
		innerArrowPath.lineTo(13, 0);
		innerArrowPath.lineTo(7, 12);
		innerArrowPath.lineTo(2, 0);
	}
	
	/**
	 * Construct a new DefaultLabel.
	 * 
	 * @param title the title of the label
	 * @param description the description of the label
	 */
	public DefaultLabel(String title, String description) {
		this.title = title;
		this.description = description;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(boldTypeface);
		paint.setTextSize(19);
		Rect bRectTitle = new Rect();
		// The title must not be null. Fonts and sizes here must match drawMarkerLabel, or the
		// measured box won't fit the drawn text.
		paint.getTextBounds(title, 0, title.length(), bRectTitle);
		titleHeight = bRectTitle.height();
		if(description != null){
			paint.setTypeface(regularTypeface);
			paint.setTextSize(16);
			Rect bRectDescription = new Rect();
			paint.getTextBounds(description, 0, description.length(), bRectDescription);
			descriptionHeight = bRectDescription.height();
			// 12 px padding on each side plus a 6 px gap between lines: a 100x14 title over an
			// 80x12 description gives 124x56.
			labelWidth = Math.max(bRectTitle.width(), bRectDescription.width()) + 24;
			labelHeight = bRectTitle.height() + bRectDescription.height() + 24 + 6;
		} else {
			labelWidth = bRectTitle.width() + 24;
			labelHeight = bRectTitle.height() + 24;
		}
	}
	
	/**
	 * Construct a new DefaultLabel.
	 * 
	 * @param title the title of the label
	 */
	public DefaultLabel(String title) {
		this(title, null);
	}
	
	@Override
	public TextureInfo drawMarkerLabel() {
		int width = labelWidth;
		int height = labelHeight + 15 - 2; // 15 pixels arrow, overlapping the border by 2 pixels
		int textPow2Width = Utils.upperPow2(width);
		int textPow2Height = Utils.upperPow2(height);
		// x and y are the fractions of the texture bitmap the label covers, used as the far
		// texture coordinates.
		float x = width / (float) textPow2Width;
		float y = height / (float) textPow2Height;
		Bitmap markerTextBitmap = Bitmap.createBitmap(textPow2Width,
				textPow2Height, Bitmap.Config.ARGB_8888);
		float[] textTextureCoords = new float[] { 0.0f, y, x, y, 0.0f, 0.0f,
				x, 0.0f };
		TextureInfo textTextureInfo = new TextureInfo(markerTextBitmap,
				textTextureCoords, width, height);
		// Draw the label box, arrow and text into the texture bitmap
		Canvas markerTextCanvas = new Canvas(textTextureInfo.bitmap);
		paint.setColor(Color.BLACK);
		markerTextCanvas.drawRoundRect(new RectF(0, 0, labelWidth, labelHeight), 15, 15, paint);
		paint.setColor(Color.WHITE);
		markerTextCanvas.drawRoundRect(new RectF(2, 2, labelWidth - 2, labelHeight - 2), 13, 13, paint);
		// Centres the 15 px arrow base and raises it 2 px, so the white inner triangle covers the
		// box's bottom border there.
		markerTextCanvas.translate(labelWidth / 2 - 7, labelHeight - 2);
		paint.setColor(Color.BLACK);
		markerTextCanvas.drawPath(outerArrowPath, paint);
		paint.setColor(Color.WHITE);
		markerTextCanvas.drawPath(innerArrowPath, paint);
		// Drops the translation before the text is drawn.
		markerTextCanvas.setMatrix(null);
		paint.setColor(Color.BLACK);
		paint.setTypeface(boldTypeface);
		paint.setTextSize(19);
		// drawText takes a baseline and, with centre alignment, a centre x; the description's top
		// sits 6 px below the title baseline.
		markerTextCanvas.drawText(title, labelWidth / 2, titleHeight + 12, paint);
		if(description != null){
			paint.setTypeface(regularTypeface);
			paint.setTextSize(16);
			markerTextCanvas.drawText(description, labelWidth / 2, titleHeight + 18 + descriptionHeight, paint);
		}
		return textTextureInfo;
	}
	
	/**
	 * Get the title of the label.
	 * 
	 * @return the title of the label
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Get the description of the label.
	 * 
	 * @return the description of the label
	 */
	public String getDescription() {
		return description;
	}
}
