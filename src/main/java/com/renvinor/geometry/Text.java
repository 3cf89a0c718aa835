package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * A text drawn at a map position on a text layer, with a text style per zoom level.
 */
public class Text extends VectorElement {
    private final ImmutableMapPos sourceMapPos;
    private final String text;
    private ImmutableMapPos mapPos;
    private volatile TextureInfo textureInfo;

    /**
     * Constructor.
     *
     * @param mapPos position of the text, expressed in the base projection
     * @param text the text
     * @param styles text style set
     * @param userData user data
     */
    public Text(ImmutableMapPos mapPos, String text, StyleSet<TextStyle> styles, Object userData) {
        super(null, styles, userData);
        this.sourceMapPos = mapPos;
        this.text = text;
    }

    @Override
    public void calculateInternalPos(Projection proj) {
        mapPos = proj.toInternal(sourceMapPos.x, sourceMapPos.y);
        envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
    }

    /**
     * Called when the text comes into view; nothing here fades it in.
     */
    public void isNowVisible() {
    }

    /**
     * Draws the text with the active style into the texture the renderer shows.
     */
    public void createBitmap() {
        TextStyle style = (TextStyle) getActiveStyle();
        if (style == null) {
            textureInfo = null;
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(style.font);
        paint.setTextSize(style.size);
        paint.setARGB((int) (style.color.a * 255), (int) (style.color.r * 255), (int) (style.color.g * 255),
                (int) (style.color.b * 255));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = Math.max(1, bounds.width());
        int height = Math.max(1, bounds.height());
        int pow2Width = Utils.upperPow2(width);
        int pow2Height = Utils.upperPow2(height);
        float x = width / (float) pow2Width;
        float y = height / (float) pow2Height;
        Bitmap bitmap = Bitmap.createBitmap(pow2Width, pow2Height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, -bounds.left, -bounds.top, paint);
        textureInfo = new TextureInfo(bitmap, new float[] { 0.0f, y, x, y, 0.0f, 0.0f, x, 0.0f }, width, height);
    }
}
