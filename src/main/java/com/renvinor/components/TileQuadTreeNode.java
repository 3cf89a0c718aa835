/*
 * Describes one square of a map tile quad tree in internal coordinates. The root constructor
 * places a world-wide square for a horizontal zone, and the child constructor derives a quadrant's
 * bounds, center, bounding radius, tile x/y indices, zoom and id from its parent. Constructors set
 * only the parent link; the four child links start null and are not set here.
 */
package com.renvinor.components;

import com.renvinor.utils.Const;

public class TileQuadTreeNode {
    /**
     * These values 0..3 also form the child's offset in the id and are the keys
     * TexCoordsQuadTreeNode.getChild accepts.
     */
    public static final int BOTTOM_RIGHT = 2;
    public static final int BOTTOM_LEFT = 3;
    public static final int TOP_RIGHT = 1;
    public static final int TOP_LEFT = 0;

    public static final int CENTER = 0;
    public static final int LEFT = -1;
    public static final int RIGHT = 1;

    public final int nodeType;

    // TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    public TileQuadTreeNode parent; // Parent tile
    public TileQuadTreeNode topLeft;
    public TileQuadTreeNode topRight;
    public TileQuadTreeNode bottomRight;
    public TileQuadTreeNode bottomLeft;
    public final float minX;
    public final float minY;
    public final float minZ;
    public final float maxX;
    public final float maxY;
    public final float maxZ;
    public final float size;
    /**
     * Half the diagonal of the square, so a circle of this radius around the center covers the
     * whole node.
     */
    public final float radius;
    public final float centerX;
    public final float centerY;
    public final int x;
    public final int y;
    public final int zoom;
    public final long id;
    /**
     * Neither constructor sets it, so it stays 0 until assigned.
     */
    public float distance;

    // For creating child element
    public TileQuadTreeNode(final TileQuadTreeNode parent, final int nodeType) {
        super();
        this.minZ = 0;
        this.maxZ = 0;

        this.parent = parent;
        this.nodeType = nodeType;

        this.zoom = parent.zoom + 1;
        this.size = parent.size / 2;
        this.radius = parent.radius / 2;
        // Half of this node's own size, used to place the center inside its bounds.
        float childSize = this.size / 2;

        //based on parent id and nodetype, generate unique id
        //this id can be used to differentiate nodes from different zoom level
        this.id = (parent.id << 2) + nodeType + 1;
        
        switch (nodeType) {
        // Top quadrants take the upper y half (centerY to maxY) but the even tile row y * 2, so
        // coordinates grow upward while row indices grow downward.
        case TOP_LEFT:
            this.x = parent.x << 1;
            this.y = parent.y << 1;
            this.minX = parent.minX;
            this.minY = parent.centerY;
            this.maxX = parent.centerX;
            this.maxY = parent.maxY;
            this.centerX = minX + childSize;
            this.centerY = minY + childSize;
            break;
        case TOP_RIGHT:
            this.x = (parent.x << 1) + 1;
            this.y = parent.y << 1;
            this.minX = parent.centerX;
            this.minY = parent.centerY;
            this.maxX = parent.maxX;
            this.maxY = parent.maxY;
            this.centerX = minX + childSize;
            this.centerY = minY + childSize;
            break;
        case BOTTOM_RIGHT:
            this.x = (parent.x << 1) + 1;
            this.y = (parent.y << 1) + 1;
            this.minX = parent.centerX;
            this.minY = parent.minY;
            this.maxX = parent.maxX;
            this.maxY = parent.centerY;
            this.centerX = minX + childSize;
            this.centerY = minY + childSize;
            break;
        default: // BOTTOM_LEFT:
            this.x = parent.x << 1;
            this.y = (parent.y << 1) + 1;
            this.minX = parent.minX;
            this.minY = parent.minY;
            this.maxX = parent.centerX;
            this.maxY = parent.centerY;
            this.centerX = minX + childSize;
            this.centerY = minY + childSize;
            break;
        }
    }

    // For the root node creation without a parent node
    public TileQuadTreeNode(final int zone) {
        super();
        this.minZ = 0;
        this.maxZ = 0;

        this.parent = null;
        this.nodeType = -1;

        this.x = 0;
        this.y = 0;
        this.zoom = 0;
        this.id = 0;
        
        // root node spans one world width, shifted horizontally by zone
        this.centerX = zone * Const.UNIT_SIZE * 2;
        this.centerY = 0;
        this.minX = centerX - Const.UNIT_SIZE;
        this.maxX = centerX + Const.UNIT_SIZE;
        this.minY = centerY - Const.UNIT_SIZE;
        this.maxY = centerY + Const.UNIT_SIZE;
        this.size = maxX - minX;
        // Root size is 2 * UNIT_SIZE, so this is size * sqrt(2) / 2; zone 1 spans UNIT_SIZE to 3 *
        // UNIT_SIZE in x.
        this.radius = (float) (Math.sqrt(2 * size * size) / 2);
    }
}
