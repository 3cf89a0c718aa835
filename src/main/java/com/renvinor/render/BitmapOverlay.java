/*
 * Draws a bitmap as a textured quad pinned to the bottom-left corner of the screen, with its
 * longer side scaled to 30% of the screen span. The constructor fills direct, native-order buffers
 * with a clip-space square and its texture coordinates. On its first call, draw turns the bitmap
 * into a GL texture. Every call then renders the quad under pushed identity matrices and pops them
 * afterwards.
 */
package com.renvinor.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class BitmapOverlay {
    /**
     * Holds -1 until the first draw creates the texture, then holds the GL texture name that every
     * later draw binds.
     */
    private int textureId;
    private Bitmap bitmap;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public BitmapOverlay(Bitmap brandedbitmap) {
        this.textureId = -1;
        this.bitmap = brandedbitmap;
        // The four corners of a clip-space square in triangle-strip order: bottom-left,
        // bottom-right, top-left, top-right, all at z 0.
        final float[] buffer = { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 };
        // Float.SIZE / 8 is 4 bytes per float, so these 12 floats need 48 bytes of direct storage
        // for glVertexPointer to read.
        ByteBuffer vertexBb = ByteBuffer.allocateDirect(buffer.length * Float.SIZE / 8);
        vertexBb.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBb.asFloatBuffer();
        vertexBuffer.put(buffer);
        vertexBuffer.position(0);
        // The top vertices get v 0 and the bottom vertices get v 1, because the first bitmap row
        // uploaded is the image's top row.
        float[] texbuffer = { 0, 1, 1, 1, 0, 0, 1, 0 };
        ByteBuffer texCoordBb = ByteBuffer.allocateDirect(texbuffer.length * Float.SIZE / 8);
        texCoordBb.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordBb.asFloatBuffer();
        texCoordBuffer.put(texbuffer);
        texCoordBuffer.position(0);

    }

    public final void draw(GL10 gl, float x, float y, float aspect, float zoom) {
        // Only on the first call: generate the texture, set linear filtering and upload the
        // bitmap.
        if (textureId == -1) {
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            textureId = textures[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // Set the model/view matrix for the logo
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        final float smallestDimension = 0.3f; //0.3 = 30% of screen size
        // Example: a 200x100 bitmap at zoom 1 gives scaleX 0.3/200*200 = 0.3 and scaleY 0.15. At
        // zoom 2 scaleX halves to 0.15; at zoom 0.5 scaleY halves instead.
        float scaleX = smallestDimension / Math.max(bitmap.getWidth(), bitmap.getHeight())
                * Math.min(1.0f / zoom, 1.0f) * bitmap.getWidth();
        float scaleY = smallestDimension / Math.max(bitmap.getWidth(), bitmap.getHeight())
                * Math.min(zoom, 1.0f) * bitmap.getHeight();
        // The translation applies after the scale, so the quad's bottom-left corner lands at
        // (-1,-1). With scaleX 0.3 the quad spans x from -1 to -0.4.
        gl.glTranslatef(-1 * (1 - scaleX), -1 * (1 - scaleY), 0);
        gl.glScalef(scaleX, scaleY, 1.0f);

        // Setup the projection matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        // An identity projection turns the modelview output straight into clip coordinates,
        // independent of the map camera.
        gl.glLoadIdentity();

        // Render the logo quad
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glColor4f(1, 1, 1, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // Restore the default projection matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // The pops mirror the earlier pushes, which restores the caller's projection and modelview
        // matrices.
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();

        // Reset the default OpenGL states
        gl.glDepthMask(true);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

    }

}
