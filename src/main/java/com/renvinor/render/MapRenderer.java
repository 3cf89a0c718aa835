/*
 * Declares the map renderer: a GLSurfaceView.Renderer that also exposes camera state (tilt, zoom,
 * rotation, eye, target, up vector, matrices), camera control, touch and click handling, overlay
 * bitmaps, picking and lifecycle hooks. FrustumCullTask reads the camera getters between
 * setLocked(true) and setLocked(false) and does its tile selection between beginFrame and
 * endFrame.
 */
package com.renvinor.render;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.VectorElement;

/**
 * This class takes care of rendering the map components
 */
public interface MapRenderer extends GLSurfaceView.Renderer {
    /**
     * FrustumCullTask subtracts this value from 90 and converts the result with DEG_TO_RAD, so it
     * treats the tilt as degrees.
     */
    public float getTilt();

    public float getCameraDistanceConstant();

    public float getZoom();

    public float getAspectRatio();

    public void resetView();

    public boolean isMoving();

    public float getRotation();

    /**
     * FrustumCullTask passes this together with getProjectionMatrix to Frustum.update to cull
     * tiles.
     */
    public float[] getViewMatrix();

    public float[] getProjectionMatrix();

    public void click(final float x, final float y);

    public void setRotation(final float rotation);

    public void setTilt(final float tilt);

    public void rotate(float deltaRotation);

    public void setTilt(final float tilt, final float speed);

    public void longClick(final float x, final float y);

    /**
     * FrustumCullTask calls this after reading the camera and calls endFrame once every layer has
     * its new tile list.
     */
    public void beginFrame();

    public void endFrame();

    public void setOverlayBitmap(final Bitmap bitmap);

    public void setCompassBitmap(final Bitmap bitmap);

    public void setLogoBitmap(final Bitmap bitmap);

    public void releaseResources();

    public void onStart();

    public void onStop();

    public void tilt(final float deltaTilt);

    public void setZoom(final float zoom);

    public void zoom(final float deltaZoom);

    public void enableGestures();

    public void disableGestures();

    public void clearCache();

    public void setCamera(float posX, float posY, float posZ, float targetX, float targetY, boolean enable,
            boolean wrapped, boolean staticCameraPosition);

    /**
     * FrustumCullTask sets this true before reading the camera getters and false right after.
     */
    public void setLocked(boolean locked);

    MapPos screenToMap(float screenX, float screenY, float distance);

    void setCameraWithUp(float posX, float posY, float posZ, float targetX, float targetY, float upX, float upY,
            float upZ, boolean x, boolean y, boolean redraw);

    /**
     * FrustumCullTask passes its components to Matrix.setLookAtM when it builds the preload view
     * matrix.
     */
    MapPos getUpVector();

    MapPos getEyePos();

    /**
     * FrustumCullTask's preloading path calls setCoords on the returned object.
     */
    MapPos getTargetPos();

    boolean onTouchEvent(MotionEvent event);

    void setAnimating(boolean b);

    void updateCamera();

    MapPos worldToScreen(float worldX, float worldY, float worldZ);

    public void setPickedElement(final VectorElement element);

    /**
     * Moves the focus point (the camera target) to the given internal coordinates.
     */
    void setFocusPoint(float x, float y);

    void clearPickedElement();

    /**
     * Asks for a new frame, for example after layers or their elements changed.
     */
    void requestRender();
}
