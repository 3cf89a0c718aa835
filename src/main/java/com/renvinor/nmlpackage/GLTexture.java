/*
 * Builds and owns one OpenGL ES texture object from style Texture messages: create uploads a
 * single image as level 0, while update uploads a list as consecutive mip levels. Both first
 * delete any texture already held, then generate and bind a new id, set sampling parameters and
 * upload pixels; the parameter and upload calls act on whatever texture is bound, so they rely on
 * that bind. Every method needs a current GL context.
 */
package com.renvinor.nmlpackage;

import android.opengl.ETC1Util;

import com.google.protobuf.ByteString;
import com.renvinor.style2.Texture;
import com.renvinor.style2.TextureParams;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Helper class for handling OpenGL ES textures of NML package elements.
 */
public class GLTexture {
    /**
     * Holds -1 whenever no GL texture is owned; isEmpty, bind and dispose all test for it.
     */
    private int textureId = -1;

    /**
     * Any mode other than CLAMP falls back to repeat.
     */
    private static int toGlWrapMode(TextureParams.WrapMode mode) {
        switch (mode) {
        case CLAMP:
            return GL10.GL_CLAMP_TO_EDGE;
        default:
            return GL10.GL_REPEAT;
        }
    }

    /**
     * Sets filters and wrap on the currently bound texture; mipmap min filters are chosen only
     * when hasMipmaps is true, because GL treats a texture as incomplete if such a filter is used
     * without a full mip chain.
     */
    private void applySampler(GL10 gl, TextureParams sampler, boolean hasMipmaps) {
        if (sampler != null) {
            switch (sampler.getFilter()) {
            case NEAREST:
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GL10.GL_NEAREST_MIPMAP_NEAREST : GL10.GL_NEAREST);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                break;
            case BILINEAR:
                // Bilinear keeps a plain linear min filter even when mip levels exist, so only
                // level 0 is sampled.
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                break;
            case TRILINEAR:
                if (hasMipmaps) {
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                }
                else {
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                }
                break;
            // An unknown filter leaves GL's current filter values in place, but wrap modes are
            // still set below.
            default:
                break;
            }
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, toGlWrapMode(sampler.getWrapS()));
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, toGlWrapMode(sampler.getWrapT()));
        } else {
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        }
    }

    private static void uploadTexture(GL10 gl, int level, Texture texture) {
        ByteString data = texture.getData();
        int format = -1;
        switch (texture.getFormat()) {
        case LUMINANCE8:
            format = GL10.GL_LUMINANCE;
            break;
        case RGB8:
            format = GL10.GL_RGB;
            break;
        case RGBA8:
            format = GL10.GL_RGBA;
            break;
        // ETC1 data goes through ETC1Util, which falls back to decoding into 5-6-5 RGB when the
        // device lacks ETC1 support; clearing data skips the raw upload path.
        case ETC1_RGB8:
            try {
                ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, level, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, ETC1Util.createTexture(data.newInput()));
            } catch (IOException e) {
                throw new RuntimeException("Failed to load ETC1 texture");
            }
            data = null;
            break;
        }
        if (data != null) {
            // GL reads pixels from native memory, so the bytes are copied into a direct buffer and
            // rewound to position 0 before the upload.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.size());
            byteBuffer.order(ByteOrder.nativeOrder());
            byteBuffer.put(data.asReadOnlyByteBuffer());
            ((Buffer) byteBuffer).position(0);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, format, texture.getWidth(), texture.getHeight(), 0, format, GL10.GL_UNSIGNED_BYTE, byteBuffer);
        }
    }

    public void create(GL10 gl, Texture texture) {
        dispose(gl);
        // Zero or negative sizes leave the object empty after the earlier dispose.
        if (texture.getWidth() <= 0 || texture.getHeight() <= 0) {
            return;
        }

        int textures[] = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        applySampler(gl, texture.getOptions(), false);
        uploadTexture(gl, 0, texture);
    }

    public void update(GL10 gl, List<Texture> mipTextures) {
        dispose(gl);
        // An empty list leaves the object empty.
        if (mipTextures.size() == 0) {
            return;
        }

        int textures[] = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        for (int i = 0; i < mipTextures.size(); i++) {
            Texture texture = mipTextures.get(i);
            if (i == 0) {
                // Checks for a full chain down to 1x1: a 256 base with 9 levels gives 512 == 1 <<
                // 9, so true; with 8 levels 512 != 256, so false.
                boolean hasMipmaps = Math.max(texture.getWidth(), texture.getHeight()) * 2 == (1 << mipTextures.size());
                applySampler(gl, texture.getOptions(), hasMipmaps);
            }
            uploadTexture(gl, i, texture);
        }
    }

    public boolean isEmpty() {
        return textureId == -1;
    }

    public void dispose(GL10 gl) {
        // Resetting to -1 afterwards means a second call deletes nothing.
        if (textureId != -1) {
            int textures[] = { textureId };
            gl.glDeleteTextures(1, textures, 0);
        }
        textureId = -1;
    }

    public void bind(GL10 gl) {
        if (textureId != -1) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        }
    }

    public void unbind(GL10 gl) {
    }
}
