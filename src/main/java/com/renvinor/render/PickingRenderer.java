package com.renvinor.render;

import com.renvinor.geometry.VectorElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is responsible for rendering vector elements for touch picking. Rendering consists of encoding element's index in vertex color R,G,B
 * components, and drawing vectors to offscreen buffer. When touch event is detected, color in corresponding screen pixel is read and vector object
 * is detected from the index.
 */
public final class PickingRenderer {
    /**
     * The pick index is 16 bits: red 5, green 6, blue 5. Higher indices wrap around and alias
     * lower ones.
     */
    private int nextPickIndex;
    private List<VectorElement> pickedElements;

    public PickingRenderer() {
        nextPickIndex = 1;
        pickedElements = new LinkedList<VectorElement>();
    }

    /**
     * Clears the picking buffer. This should be done before drawing vector elements into the picking offscreen buffer.
     * 
     * @param gl OpenGL ES rendering context
     */
    final void clearPickBuffer(final GL10 gl) {
        // Clear the offscreen buffer
        gl.glClearColor(1, 1, 1, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        nextPickIndex = 0;
        pickedElements.clear();
    }

    // This is called by vector element renderers initialize proper picking
    // color
    final void encodePickColor(final GL10 gl, final VectorElement element) {
        // Encode pick index to red+green+blue colors
        byte pickRed = (byte) (((nextPickIndex >> 11) & 0x1f) * 8.225806f);
        byte pickGreen = (byte) (((nextPickIndex >> 5) & 0x3f) * 4.047619f);
        byte pickBlue = (byte) ((nextPickIndex & 0x1f) * 8.225806f);
        gl.glColor4f((pickRed & 0xFF) / 255.0f, (pickGreen & 0xFF) / 255.0f, (pickBlue & 0xFF) / 255.0f, 1.0f);

        // Use pick index as color to identify hit element
        nextPickIndex++;
        // The list position must equal the encoded index, so elements are appended in the same
        // order as the colours are given out.
        pickedElements.add(element);
    }

    /**
     * Obtains the element at the given position. Called after the vector elements have been drawn into the picking offscreen buffer.
     * 
     * @param x the view x-coordinate to pick
     * @param y the view y-coordinate to pick
     * @param gl OpenGL ES rendering context
     * @return the element identified by the given picking coordinates
     */
    final VectorElement readPickedElement(final GL10 gl, final int x, final int y) {
        // Read the pick index from the offscreen buffer
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4);
        pixelBuffer.order(ByteOrder.nativeOrder());
        gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
        byte[] pixels = new byte[4];
        pixelBuffer.get(pixels);

        int pickIndex = 0;
        // Fields are rebuilt in encoding order: red bits 11-15, green bits 5-10, blue bits 0-4.
        pickIndex |= ((pixels[0] & 0xff) >> 3);
        pickIndex <<= 6;
        pickIndex |= ((pixels[1] & 0xff) >> 2);
        pickIndex <<= 5;
        pickIndex |= ((pixels[2] & 0xff) >> 3);

        // Return the element corresponding to the pick index
        if (pickIndex >= pickedElements.size()) {
            return null;
        }

        return pickedElements.get(pickIndex);
    }
}
