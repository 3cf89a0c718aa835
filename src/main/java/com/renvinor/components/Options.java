package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

/**
 * Set of options and variables, global to the MapView.
 */
public class Options {

    /**
     * This default is in degrees and lies inside the 120-160 clamp applied by setPreloadFOV.
     */
    public static final float DEFAULT_PRELOAD_FOV = 130.0f;
    public static final float DEFAULT_SKY_OFFSET = 4.86f;
    public static final float DEFAULT_DRAW_DISTANCE = 8.0f;
    public static final float DEFAULT_MARKER_CLICK_TOLERANCE = 1.0f;
    public static final int DEFAULT_TILE_SIZE = 256;
    public static final int DEFAULT_CLEAR_COLOR = 0xffffffff;
    public static final int DEFAULT_BACKGROUND_PLANE_COLOR = 0xffb2b2b2;

    public static final int DRAW_NOTHING = 0;
    public static final int DRAW_COLOR = 1;
    public static final int DRAW_BITMAP = 2;

    /**
     * Fields are volatile so a value written on one thread is seen on others. Each field is still
     * read on its own, so a change to several related settings is not seen as one atomic change.
     */
    private volatile boolean preloading;

    private volatile float preloadFOV; // in degress
    private volatile float halfPreloadFOVTan;

    private volatile int skyDrawMode = DRAW_NOTHING;
    /** Sky bitmap or vector layer vertical offset. */
    private volatile float skyOffset = DEFAULT_SKY_OFFSET;

    private volatile int backgroundPlaneDrawMode = DRAW_NOTHING;
    private volatile Color backgroundPlaneColor = new Color(DEFAULT_BACKGROUND_PLANE_COLOR);

    private volatile int backgroundImageDrawMode = DRAW_NOTHING;
    private volatile Color clearColor = new Color(DEFAULT_CLEAR_COLOR);
    private volatile float drawDistance = DEFAULT_DRAW_DISTANCE;
    private volatile int tileSize = DEFAULT_TILE_SIZE;
    private volatile boolean tileFading;
    private volatile boolean seamlessHorizontalPan;
    private volatile float markerClickTolerance = DEFAULT_MARKER_CLICK_TOLERANCE;

    // event controles
    private volatile boolean kineticPanning;
    private volatile boolean doubleClickZoomIn;
    private volatile boolean dualClickZoomOut;
    private MapListener mapListener;

    private final Components components;

    /**
     * Constructs MapView instance options
     */
    public Options(Components components) {
        this.components = components;
        // Goes through the setter so halfPreloadFOVTan is set before first use. Example: 130
        // degrees gives tan(65°) ≈ 2.145.
        setPreloadFOV(DEFAULT_PRELOAD_FOV); // trigger halfPreloadFOVTan calculation

        // default cache sizes
        components.textureMemoryCache.setSize(3 * 5 * 1024 * 1024);
        components.compressedMemoryCache.setSize(5 * 1024 * 1024);
        components.persistentCache.setSize(50 * 1024 * 1024);
    }

    /**
     * Returns true when map is in optimized to load in background, see {@link MapView#setPreloading(boolean)}.
     */
    public boolean isPreloading() {
        return preloading;
    }

    /**
     * Sets the flag to optimize the map to load in background, see {@link MapView#setPreloading(boolean)}.
     * Setting this to true will improve map loading performance in background, but will decrease the performance for interactive map operation. 
     * @param val true to preload, false to optimize for interactive operation (default).
     */
    public void setPreloading(boolean val) {
        this.preloading = val;
    }

    /**
     * Returns the FOV used for visibility culling in 3D mode.
     * @return FOV, 120-160 degree
     */
    public float getPreloadFOV() {
        return preloadFOV;
    }

    /**
     * Tan(FOV/2) used for visibility culling in 3D mode.
     * @return half 3D mode FOV tangent value
     */
    public float getHalfPreloadFOVTan() {
        return halfPreloadFOVTan;
    }

    /**
     * Sets the FOV used in 3D mode, see also {@link #setPreloading(boolean)}.
     * Values are clamped to 120-160 degree.
     * @param val FOV to set, 120-160 degree range
     */
    public void setPreloadFOV(float val) {
        // Example: 100 is raised to 120, giving tan(60°) ≈ 1.732, and 170 is lowered to 160.
        this.preloadFOV = Utils.toRange(val, 120, 160);
        halfPreloadFOVTan = (float) Math.tan(preloadFOV * Const.DEG_TO_RAD / 2.0f);
    }

    /**
     * Get sky bitmap/vector layer draw mode, see {@link MapView#setSkyDrawMode(int)}.
     */
    public int getSkyDrawMode() {
        return skyDrawMode;
    }

    /**
     * Set sky bitmap/vector layer draw mode. DRAW_COLOR is treated as DRAW_NOTHING.
     * @param drawMode DRAW_NOTHING (default) to hide sky bitmap/vector layer, DRAW_BITMAP - to show the sky bitmap/vector layer.
     */
    public void setSkyDrawMode(int drawMode) {
        // Only DRAW_COLOR (1) is remapped to DRAW_NOTHING. Every other value, including unknown
        // ones, is stored as given.
        this.skyDrawMode = drawMode == DRAW_COLOR ? DRAW_NOTHING : drawMode;
    }

    /**
     * Set sky bitmap to display.
     */
    public void setSkyBitmap(Bitmap skyBitmap) {
        // The bitmap is not stored in Options; it is passed straight to the current map renderer.
        components.mapRenderers.getMapRenderer().setOverlayBitmap(skyBitmap);
    }

    /**
     * Get sky bitmap vertical offset, see {@link MapView#setSkyOffset(float)}.
     */
    public float getSkyOffset() {
        return skyOffset;
    }

    /**
     * Set sky bitmap vertical offset.
     * @param val offset value, DEFAULT_SKY_OFFSET by default
     */
    public void setSkyOffset(float val) {
        this.skyOffset = val;
    }

    /**
     * Get background bitmap/color draw mode, see {@link MapView#setBackgroundPlaneDrawMode(int)}.
     */
    public int getBackgroundPlaneDrawMode() {
        return backgroundPlaneDrawMode;
    }

    /**
     * Set background bitmap/color draw mode.
     * @param drawMode DRAW_NOTHING (default) to hide background bitmap/color, 
     *    DRAW_COLOR or DRAW_BITMAP - to draw background color or bitmap.
     */
    public void setBackgroundPlaneDrawMode(int drawMode) {
        // There is no check here; any int is stored.
        this.backgroundPlaneDrawMode = drawMode;
    }

    /**
     * Returns background color displayed when there is no background bitmap. See {@link MapView#setBackgroundPlaneColor(int)}.
     */
    public Color getBackgroundPlaneColor() {
        return backgroundPlaneColor;
    }

    /**
     * Set background color to show when there is no backgroundPlaneBitmap. See {@link #setBackgroundPlaneBitmap(Bitmap)}.
     * @param rgbaColor background solid color to set. Default: opaque light grey 0xffb2b2b2.
     */
    public void setBackgroundPlaneColor(int rgbaColor) {
        // Replaces the Color object rather than changing the old one.
        this.backgroundPlaneColor = new Color(rgbaColor);
    }

    /**
     * Set bitmap to display under map tiles. Useful to set transparent tiles background image. See also 
     * {@link #setBackgroundPlaneDrawMode(int)} for hiding this bitmap
     * @param backgroundPlaneBitmap bitmap to set
     */
    public void setBackgroundPlaneBitmap(Bitmap backgroundPlaneBitmap) {
        // The bitmap is not stored in Options; it is passed straight to the current map renderer.
        components.mapRenderers.getMapRenderer().setCompassBitmap(backgroundPlaneBitmap);
    }

    /**
     * Get background bitmap draw mode, see {@link MapView#setBackgroundImageDrawMode(int)}.
     */
    public int getBackgroundImageDrawMode() {
        return backgroundImageDrawMode;
    }

    /**
     * Set background (logo) bitmap draw mode.
     * @param drawMode DRAW_NOTHING (default) to hide background image, 
     *    DRAW_BITMAP - to draw background image.
     */
    public void setBackgroundImageDrawMode(int drawMode) {
        this.backgroundImageDrawMode = drawMode;
    }

    /**
     * Set background image to display. See {@link #setBackgroundImageDrawMode(int)}.
     * @param backgroundImageBitmap background image to set
     */
    public void setBackgroundImageBitmap(Bitmap backgroundImageBitmap) {
        components.mapRenderers.getMapRenderer().setLogoBitmap(backgroundImageBitmap);
    }

    /**
     * Get background color displayed when there is no background bitmap or not covered by tiles/layers.
     * Default opaque white 0xffffffff.
     */
    public Color getClearColor() {
        return clearColor;
    }

    /**
     * Set background color to show when there is no background bitmap or not covered by tiles/layers.
     * @param rgbaColor background solid color to set. Default: opaque white 0xffffffff.
     */
    public void setClearColor(int rgbaColor) {
        this.clearColor = new Color(rgbaColor);
    }

    /**
     * Get draw distance, see {@link #setDrawDistance(float)}.
     */
    public float getDrawDistance() {
        return drawDistance;
    }

    /**
     * Set 3D draw distance. Use to change the viewing distance in 3D mode, 
     * thus elements on horizon are visible.
     * @param drawDistance distance to eye position, DEFAULT_DRAW_DISTANCE (8, see {@link #DEFAULT_DRAW_DISTANCE}) is good default for 2D, 
     * more - for 3D.
     */
    public void setDrawDistance(float drawDistance) {
        // Not clamped. The visible-area update multiplies this by the eye height, so larger values
        // widen the area whose elements are collected.
        this.drawDistance = drawDistance;
    }

    /**
     * Get tile fading setting, see {@link MapView#setTileFading(boolean)}.
     */
    public boolean isTileFading() {
        return tileFading;
    }

    /**
     * Set tile fading.
     * @param enabled tile fading effect if true
     */
    public void setTileFading(boolean enabled) {
        this.tileFading = enabled;
    }

    /**
     * Get seamless horizontal pan setting, see {@link MapView#setSeamlessHorizontalPan(boolean)}.
     */
    public boolean isSeamlessHorizontalPan() {
        return seamlessHorizontalPan;
    }

    /**
     * Set seamless horizontal pan. It will wrap around the equator, so user can pan/drag to left/right infinitely.
     * @param enabled seamless pan if true
     */
    public void setSeamlessHorizontalPan(boolean enabled) {
        this.seamlessHorizontalPan = enabled;
    }

    /**
     * Get double click zoom in setting, see {@link #setDoubleClickZoomIn(boolean)}.
     */
    public boolean isDoubleClickZoomIn() {
        return doubleClickZoomIn;
    }

    /**
     * Set zooming in with double click. Default false.
     * @param enabled double click zooming in enabled if true
     */
    public void setDoubleClickZoomIn(boolean enabled) {
        this.doubleClickZoomIn = enabled;
    }

    /**
     * Get double click zoom out setting, see {@link #setDualClickZoomOut(boolean)}.
     */
    public boolean isDualClickZoomOut() {
        return dualClickZoomOut;
    }

    /**
     * Set zooming out with double click with two fingers. Default false.
     * @param enabled double click zooming out enabled if true
     */
    public void setDualClickZoomOut(boolean enabled) {
        this.dualClickZoomOut = enabled;
    }

    /**
     * Get {@link MapListener} instance, see {@link #setMapListener(MapListener)}.
     */
    public MapListener getMapListener() {
        return mapListener;
    }

    /**
     * Set callback method listener.
     * @param mapListener abstract map listener class
     */
    public void setMapListener(MapListener mapListener) {
        // Unlike the other fields, mapListener is not volatile.
        this.mapListener = mapListener;
    }

    /**
     * Get marker click tolerance, see {@link #setMarkerClickTolerance(float)}.
     */
    public float getMarkerClickTolerance() {
        return markerClickTolerance;
    }

    /**
     * Set marker click tolerance.
     * @param markerClickTolerance tolerance level, DEFAULT_MARKER_CLICK_TOLERANCE recommended as default value
     */
    public void setMarkerClickTolerance(float markerClickTolerance) {
        this.markerClickTolerance = markerClickTolerance;
    }

    /**
     * See {@link MapView#setTextureMemoryCacheSize(int)}
     */
    public void setTextureMemoryCacheSize(int size) {
        // Uses the same units as the constructor defaults, for example 5 * 1024 * 1024.
        components.textureMemoryCache.setSize(size);
    }

    /**
     * See {@link MapView#setCompressedMemoryCacheSize(int)}
     */
    public void setCompressedMemoryCacheSize(int size) {
        components.compressedMemoryCache.setSize(size);
    }

    /**
     * See {@link MapView#setPersistentCacheSize(int)}
     */
    public void setPersistentCacheSize(int size) {
        components.persistentCache.setSize(size);
    }

    /**
     * See {@link MapView#setPersistentCachePath(String)}
     * @param path persistent cache path
     */
    public void setPersistentCachePath(String path) {
        components.persistentCache.setPath(path);
    }

    /**
     * See {@link MapView#setKineticPanning(boolean)}
     */
    public boolean isKineticPanning() {
        return kineticPanning;
    }

    /**
     * Inertia panning mode. When enabled, after finger dragging, continues to pan map for short time with smaller scroll distance.
     * @param enabled inertia panning (with finger drag) enabled if true
     */
    public void setKineticPanning(boolean enabled) {
        this.kineticPanning = enabled;
    }

    /**
     * Get base layer bitmap tile size, see {@link #setTileSize(int)}.
     */
    public int getTileSize() {
        return tileSize;
    }

    /**
     * Set base layer bitmap tile size.
     * @param tileSize for base layer bitmap tile, default 256 
     */
    public void setTileSize(int tileSize) {
        // Not validated; the value is stored as given.
        this.tileSize = tileSize;
    }
}
