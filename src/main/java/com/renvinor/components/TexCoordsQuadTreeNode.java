/*
 * Builds a fixed quad tree over the unit texture square, where each node stores the four texture
 * corners of its sub-square, so a deeper tile can sample only its part of an ancestor's texture.
 * The public constructor makes the root covering 0..1 and recursively builds maxLevel levels
 * through the private child constructor. calculateTBOs must then be called on the root before any
 * texBuf is read, and getChild walks down using TileQuadTreeNode's node type values.
 */
package com.renvinor.components;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TexCoordsQuadTreeNode {
    public final TexCoordsQuadTreeNode parent;
    public final float[] coords;
    /**
     * Null until calculateTBOs runs for this node, and the only non-final field.
     */
    public FloatBuffer texBuf;
    public final float minX;
    public final float minY;
    public final float size;
    public final TexCoordsQuadTreeNode topLeft;
    public final TexCoordsQuadTreeNode topRight;
    public final TexCoordsQuadTreeNode bottomRight;
    public final TexCoordsQuadTreeNode bottomLeft;

    // For creating child element
    private TexCoordsQuadTreeNode(final TexCoordsQuadTreeNode parent, final int nodeType, final int maxLevel) {
        this.parent = parent;
        // Each level halves the side, so a node at depth d spans 1/2^d; the root's TOP_RIGHT child
        // gets size 0.5, minX 0.5, minY 0 and coords {0.5,0.5, 1,0.5, 0.5,0, 1,0}.
        this.size = parent.size / 2;
        // Top children keep the parent's minY, so y grows toward the bottom in texture space.
        switch (nodeType) {
        case TileQuadTreeNode.TOP_LEFT:
            this.minX = parent.minX;
            this.minY = parent.minY;
            break;
        case TileQuadTreeNode.TOP_RIGHT:
            this.minX = parent.minX + size;
            this.minY = parent.minY;
            break;
        case TileQuadTreeNode.BOTTOM_RIGHT:
            this.minX = parent.minX + size;
            this.minY = parent.minY + size;
            break;
        default: // TileQuadTreeNode.BOTTOM_LEFT
            this.minX = parent.minX;
            this.minY = parent.minY + size;
            break;
        }
        this.coords = new float[] { minX, minY + size, minX + size, minY + size, minX, minY,
                minX + size, minY }; // TL, TR, BL, BR starting from top left

        // maxLevel counts levels including this node: a root built with 3 has 4 children and 16
        // leaves, 21 nodes in all, while 1 gives a lone leaf.
        if (maxLevel > 1) { // 2^n - quad tree creation with recursive call
            this.topLeft = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.TOP_LEFT, maxLevel - 1);
            this.topRight = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.TOP_RIGHT, maxLevel - 1);
            this.bottomRight = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.BOTTOM_RIGHT, maxLevel - 1);
            this.bottomLeft = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.BOTTOM_LEFT, maxLevel - 1);
        } else {
            this.topLeft = null;
            this.topRight = null;
            this.bottomRight = null;
            this.bottomLeft = null;
        }
    }

    // For the root node creation without a parent node
    public TexCoordsQuadTreeNode(final int maxLevel) {
        this.parent = null;
        this.coords = new float[] { 0, 1, 1, 1, 0, 0, 1, 0 }; // TL, TR, BL, BR starting from
        // top left
        this.minX = 0;
        this.minY = 0;
        this.size = 1;
        if (maxLevel > 1) { // 2^n - quad tree creation with recursive call
            this.topLeft = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.TOP_LEFT, maxLevel - 1);
            this.topRight = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.TOP_RIGHT, maxLevel - 1);
            this.bottomRight = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.BOTTOM_RIGHT, maxLevel - 1);
            this.bottomLeft = new TexCoordsQuadTreeNode(this, TileQuadTreeNode.BOTTOM_LEFT, maxLevel - 1);
        } else {
            this.topLeft = null;
            this.topRight = null;
            this.bottomRight = null;
            this.bottomLeft = null;
        }
    }

    public void calculateTBOs(final GL10 gl) {
        // Shifting by 5 then dividing by 8 gives four bytes per float, so 8 coords take 32 bytes.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect((coords.length << 5) / 8);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.texBuf = byteBuffer.asFloatBuffer();
        this.texBuf.put(coords);
        // Rewinds so readers start at the first coordinate.
        this.texBuf.position(0);

        if (topLeft != null) {
            topLeft.calculateTBOs(gl);
            topRight.calculateTBOs(gl);
            bottomRight.calculateTBOs(gl);
            bottomLeft.calculateTBOs(gl);
        }
    }

    /**
     * Any type other than 0, 1 or 2 falls to bottomLeft, and on a leaf every child is null.
     */
    public TexCoordsQuadTreeNode getChild(final int nodeType) {
        switch (nodeType) {
        case TileQuadTreeNode.TOP_LEFT:
            return topLeft;
        case TileQuadTreeNode.TOP_RIGHT:
            return topRight;
        case TileQuadTreeNode.BOTTOM_RIGHT:
            return bottomRight;
        default: // TileQuadTreeNode.BOTTOM_LEFT
            return bottomLeft;
        }
    }
}
