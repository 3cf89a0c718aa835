/*
 * Holds a bitmap with its width, height, precomputed half extents and a direct float buffer of its
 * texture coordinates, filled once in the constructor and rewound to position 0 for reading.
 */
package com.renvinor.components;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureInfo {
    public Bitmap bitmap;
    public final FloatBuffer texBuf;
    public final float width;
    public final float height;
    public final float widthDiv2;
    public final float heightDiv2;

    public TextureInfo(final Bitmap bitmap, final float[] texCoords, final float width,
            final float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.widthDiv2 = this.width / 2;
        this.heightDiv2 = this.height / 2;
        // Sized at texCoords.length * 4 bytes, one float each; put copies the array's values into
        // the buffer.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect((texCoords.length << 5) / 8);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.texBuf = byteBuffer.asFloatBuffer();
        this.texBuf.put(texCoords);
        this.texBuf.position(0);
    }
}
