package com.renvinor.style;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for styles used in vector styled layers
 *
 * @param <T> Style type class
 */
public class StyleSet<T extends Style> {

    /**
     * Kept sorted by ascending zoom with no duplicate zooms. Both constructors start it with one
     * entry at zoom 0, so it is never empty.
     */
    private List<ZoomStyle> zoomStyles = new ArrayList<ZoomStyle>();

    /**
     * Constructor for StyleSet.
     */
    public StyleSet() {
        // The zoom 0 entry has a null style, so getZoomStyle can return null until a style is set.
        zoomStyles.add(new ZoomStyle(0, null));
    }

    /**
     * Constructor for StyleSet with the given style starting from zoom level 0.
     *
     * @param style desired style
     */
    public StyleSet(T style) {
        zoomStyles.add(new ZoomStyle(0, style));
    }

    /**
     * Sets Style for given zoom level value.
     * If given zoom level is already set, the existing style is replaced.
     *
     * @param zoom  desired zoom level
     * @param style desired style
     */
    public void setZoomStyle(int zoom, T style) {

        // Inserts in order: a zoom below an existing entry goes before it, and an equal zoom
        // replaces that entry's style. A negative zoom lands before the zoom 0 entry.
        for (int i = 0; i < zoomStyles.size(); i++) {
            ZoomStyle next = zoomStyles.get(i);
            if (zoom < next.zoom) {
                // Add before
                zoomStyles.add(i, new ZoomStyle(zoom, style));
                return;
            } else if (zoom == next.zoom) {
                // Replace
                next.style = style;
                return;
            }
        }

        // Add at the end
        zoomStyles.add(new ZoomStyle(zoom, style));
    }

    /**
     * Returns the style for given zoom level.
     *
     * @param z the given zoom level for desired style
     * @return the style for the given zoom level z
     */
    public T getZoomStyle(int z) {
        // With a single entry, its style is returned for every z, even a z below its zoom.
        if (zoomStyles.size() == 1) {
            // If there is only one style, return regardless of zoom
            return zoomStyles.get(0).style;
        }

        // With entries at 0, 5 and 10: z=3 gives the zoom 0 style, z=7 gives the zoom 5 style, and
        // z=12 falls through to the last entry. A z below the first entry's zoom also falls
        // through to the last entry.
        for (int i = 0; i < zoomStyles.size() - 1; i++) {
            ZoomStyle current = zoomStyles.get(i);

            if (z >= current.zoom && z < zoomStyles.get(i + 1).zoom) {
                return current.style;
            }
        }
        // fallback, take last
        return zoomStyles.get(zoomStyles.size() - 1).style;
    }

    /**
     * Returns first non-null style from the set.
     *
     * @return first non-null style from the set
     */
    public T getFirstZoomStyle() {
        for (ZoomStyle zoomStyle : zoomStyles) {
            // Entries may hold a null style, either from the default constructor or from
            // setZoomStyle.
            if (zoomStyle != null && zoomStyle.style != null) {
                return zoomStyle.style;
            }
        }
        return null;
    }

    /**
     * The first non-null zoom style's zoom level.
     *
     * @return The first non-null zoom style's zoom level or -1 if no non-null styles exist
     */
    public int getFirstNonNullZoomStyleZoom() {
        for (ZoomStyle zoomStyle : zoomStyles) {
            if (zoomStyle != null && zoomStyle.style != null) {
                return zoomStyle.zoom;
            }
        }
        return -1;
    }

    /**
     * Inner class for storing style and zoom level in StyleSet.
     */
    public class ZoomStyle {
        public final int zoom;
        public T style;

        public ZoomStyle(int zoom, T style) {
            this.zoom = zoom;
            this.style = style;
        }
    }
}
