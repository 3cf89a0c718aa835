package com.renvinor.components;

import com.renvinor.projections.Projection;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

/**
 * Generic map constraints for MapView. Used to focus map on some part of ground, and limit its rotation.
 */
public class Constraints {
    /**
     * Zoom and tilt settings are clamped into these ranges. Tilt is in degrees.
     */
    public static final Range DEFAULT_ZOOM_RANGE = new Range(0, Const.MAX_SUPPORTED_ZOOM_LEVEL);
    public static final Range DEFAULT_TILT_RANGE = new Range(30, 90);
    /**
     * Null means unbounded; see mapBoundsInternal.
     */
    public static final Bounds DEFAULT_BOUNDS = null;

    /**
     * Maximum map bounds, in internal coordinates. Map cannot move outside these bounds.
     */
    private static final Bounds MAX_MAP_BOUNDS = new Bounds(-Const.UNIT_SIZE, Const.UNIT_SIZE, Const.UNIT_SIZE, -Const.UNIT_SIZE);

    private Range zoomRange = DEFAULT_ZOOM_RANGE;
    private Bounds mapBounds = DEFAULT_BOUNDS;
    /**
     * This is always non-null. It holds MAX_MAP_BOUNDS while no bounds are set, and otherwise the
     * set bounds converted and clamped.
     */
    private Bounds mapBoundsInternal = MAX_MAP_BOUNDS;
    private boolean rotatable = true;
    private Range tiltRange; // tilt range in degrees
    private Range tiltRangeRad;

    private Components components;

    public Constraints(Components components) {
        this.components = components;

        // Goes through the setter so tiltRangeRad is filled in from the start and is never null.
        setTiltRange(DEFAULT_TILT_RANGE); // trigger tiltRangeRad calculation    
    }

    public Range getTiltRange() {
        return tiltRange;
    }

    public Range getTiltRangeRad() {
        return tiltRangeRad;
    }

    public void setTiltRange(Range val) {
        // Each end is clamped on its own. Example: (10, 100) becomes (30, 90), or about (0.524,
        // 1.571) in radians.
        float min = Utils.toRange(val.min, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
        float max = Utils.toRange(val.max, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
        tiltRange = new Range(min, max);
        tiltRangeRad = new Range(min * Const.DEG_TO_RAD, max * Const.DEG_TO_RAD);
    }

    public Range getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(Range val) {
        float min = Utils.toRange(val.min, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
        float max = Utils.toRange(val.max, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
        zoomRange = new Range(min, max);
    }

    public Bounds getMapBounds() {
        return mapBounds;
    }

    /**
     * Return maximum map bounds in internal coordinates.
     * Map cannot move outside these bounds.
     * If actual map bounds are not set, return MAX_MAP_BOUNDS instead.
     * Use this method instead of mapBounds.
     */
    public Bounds getMapBoundsInternal() {
        return mapBoundsInternal;
    }

    /**
     * Set maximum map bounds. Map cannot move outside these bounds.
     * @param mapBounds 
     *    Bounds to set in base projection units (same as MapPos)
     */
    public void setMapBounds(Bounds mapBounds) {
        // mapBounds keeps the value as given, in projection units; only the internal copy is
        // converted.
        this.mapBounds = mapBounds;
        if (mapBounds == null) {
            mapBoundsInternal = MAX_MAP_BOUNDS;
        } else {
            // convert map bounds to internal
            Projection projection = components.layers.getBaseLayer().getProjection();
            // Needs a base layer to be set. The top-left and bottom-right corners are converted
            // separately, then each coordinate is clamped into the ±500000 internal square.
            ImmutableMapPos mapPosMin = projection.toInternal(mapBounds.left, mapBounds.top);
            ImmutableMapPos mapPosMax = projection.toInternal(mapBounds.right, mapBounds.bottom);
            float left = Utils.toRange(mapPosMin.x, -Const.UNIT_SIZE, Const.UNIT_SIZE);
            float top = Utils.toRange(mapPosMin.y, -Const.UNIT_SIZE, Const.UNIT_SIZE);
            float right = Utils.toRange(mapPosMax.x, -Const.UNIT_SIZE, Const.UNIT_SIZE);
            float bottom = Utils.toRange(mapPosMax.y, -Const.UNIT_SIZE, Const.UNIT_SIZE);
            mapBoundsInternal = new Bounds(left, top, right, bottom);
        }
    }

    public boolean isRotatable() {
        return rotatable;
    }

    /**
     * Set if map can rotate.
     * @param rotatable rotatable map when true (default)
     */
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

}
