package com.renvinor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.renvinor.components.TextureInfo;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers of the engine.
 */
public class Utils {

    /**
     * Clamps value into min..max.
     */
    public static float toRange(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Smallest power of two that is not less than value.
     */
    public static int upperPow2(int value) {
        int pow2 = 1;
        while (pow2 < value) {
            pow2 <<= 1;
        }
        return pow2;
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Texture for a bitmap drawn size map units wide: the bitmap is padded to power-of-two sides and
     * the texture coordinates cover only the bitmap's part.
     */
    public static TextureInfo createTextureInfo(Bitmap bitmap, float size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pow2Width = upperPow2(width);
        int pow2Height = upperPow2(height);
        Bitmap textureBitmap = bitmap;
        if (pow2Width != width || pow2Height != height) {
            textureBitmap = Bitmap.createBitmap(pow2Width, pow2Height, Bitmap.Config.ARGB_8888);
            new Canvas(textureBitmap).drawBitmap(bitmap, 0, 0, null);
        }
        float x = width / (float) pow2Width;
        float y = height / (float) pow2Height;
        float[] texCoords = new float[] { 0.0f, y, x, y, 0.0f, 0.0f, x, 0.0f };
        return new TextureInfo(textureBitmap, texCoords, size, size * height / width);
    }

    /**
     * Generates a texture, leaves it bound and uploads the bitmap with all its mipmap levels.
     * @return the texture id
     */
    public static int buildMipmaps(GL10 gl, Bitmap bitmap) {
        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        int level = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap levelBitmap = bitmap;
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, levelBitmap, 0);
        while (width > 1 || height > 1) {
            level++;
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
            Bitmap next = Bitmap.createScaledBitmap(levelBitmap, width, height, true);
            if (levelBitmap != bitmap) {
                levelBitmap.recycle();
            }
            levelBitmap = next;
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, levelBitmap, 0);
        }
        if (levelBitmap != bitmap) {
            levelBitmap.recycle();
        }
        return textureIds[0];
    }
}
