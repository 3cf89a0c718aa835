/*
 * Finds the ground-plane area the camera can see and asks each vector layer for its visible
 * elements inside it. run optionally waits, reads camera state under the renderer lock and derives
 * an integer zoom level. It builds a far-plane rectangle from the view direction and projects each
 * of its four corners onto height 0 to form a bounding box. The box is clamped to plus or minus
 * Const.UNIT_SIZE and passed with the zoom level to every vector layer, with onStart and onStop
 * around the work.
 */
package com.renvinor.tasks2;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.render.MapRenderer;
import com.renvinor.layers.Layers;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

public final class VectorVisibilityTask implements Runnable
{
    private final Layers layers;
    private final Options options;
    private final MapRenderer mapRenderer;
    private MapPos cameraPos;
    private MapPos targetPos;
    private MapPos upVector;
    private float viewDistance;
    private float aspectRatio;
    private int zoomLevel;
    private float distanceConstant;
    private MapPos upAxis;
    private MapPos rightAxis;
    private MapPos farCenter;
    private MapPos cornerPos;
    private MapPos minCorner;
    private MapPos maxCorner;
    private boolean delayed;

    public VectorVisibilityTask(final boolean delayed, final Components components) {
        this.upAxis = new MapPos();
        this.rightAxis = new MapPos();
        this.farCenter = new MapPos();
        this.cornerPos = new MapPos();
        this.minCorner = new MapPos();
        this.maxCorner = new MapPos();
        this.delayed = delayed;
        this.layers = components.layers;
        this.mapRenderer = components.mapRenderers.getMapRenderer();
        this.options = components.options;
    }

    @Override
    public final void run() {
        // The task sleeps only when delayed is true. An interrupt ends the wait early.
        if (this.delayed) {
            try {
                Thread.sleep(400L);
            }
            catch (InterruptedException ex) {}
        }
        this.mapRenderer.setLocked(true);
        this.cameraPos = this.mapRenderer.getEyePos();
        this.targetPos = this.mapRenderer.getTargetPos();
        this.upVector = this.mapRenderer.getUpVector();
        // The view distance is camera height times the draw distance; for example, height 100 with
        // draw distance 5 gives 500.
        this.viewDistance = this.cameraPos.z * this.options.getDrawDistance();
        this.aspectRatio = this.mapRenderer.getAspectRatio();
        this.distanceConstant = this.mapRenderer.getCameraDistanceConstant();
        this.mapRenderer.setLocked(false);
        // Same zoom formula as the raster cull: natural log of height over the distance constant,
        // divided by Const.LOG_E_05 and truncated by the int cast.
        this.zoomLevel = (int)((float)Math.log(this.cameraPos.z / this.distanceConstant) / Const.LOG_E_05);
        // onStart pairs with onStop at the end of run.
        this.mapRenderer.onStart();
        // Half extents of the far rectangle, with the width scaled by the aspect ratio.
        final float halfHeight = Const.HALF_FOV_COS_Y * this.viewDistance;
        final float halfWidth = halfHeight * this.aspectRatio;
        // The bounds start inverted, min at +UNIT_SIZE and max at -UNIT_SIZE, so the first
        // projected corner inside that range sets both.
        this.minCorner.setCoords(Const.UNIT_SIZE, Const.UNIT_SIZE);
        this.maxCorner.setCoords(-Const.UNIT_SIZE, -Const.UNIT_SIZE);
        // Only the x and y components are halved before normalizing, which tilts the direction
        // toward vertical. For example, camera (0,0,100) and target (0,200,0) give (0,100,-100),
        // which normalizes to about (0,0.707,-0.707).
        final MapPos viewVector = new MapPos((this.targetPos.x - this.cameraPos.x) / 2.0f, (this.targetPos.y - this.cameraPos.y) / 2.0f, this.targetPos.z - this.cameraPos.z);
        viewVector.normalize3D();
        // rightAxis = up × view, scaled to halfWidth. upAxis = right × view, scaled to halfHeight.
        // The corners are farCenter ± upAxis ± rightAxis.
        this.rightAxis.setCoords(this.upVector.y * viewVector.z - this.upVector.z * viewVector.y, this.upVector.z * viewVector.x - this.upVector.x * viewVector.z, this.upVector.x * viewVector.y - this.upVector.y * viewVector.x);
        this.rightAxis.normalize3D();
        this.rightAxis.setCoords(this.rightAxis.x * halfWidth, this.rightAxis.y * halfWidth, this.rightAxis.z * halfWidth);
        this.upAxis.setCoords(this.rightAxis.y * viewVector.z - this.rightAxis.z * viewVector.y, this.rightAxis.z * viewVector.x - this.rightAxis.x * viewVector.z, this.rightAxis.x * viewVector.y - this.rightAxis.y * viewVector.x);
        this.upAxis.normalize3D();
        this.upAxis.setCoords(this.upAxis.x * halfHeight, this.upAxis.y * halfHeight, this.upAxis.z * halfHeight);
        // The far-plane centre lies viewDistance along the unit view direction from the camera.
        this.farCenter.setCoords(this.cameraPos.x + viewVector.x * this.viewDistance, this.cameraPos.y + viewVector.y * this.viewDistance, this.cameraPos.z + viewVector.z * this.viewDistance);
        // Project each far-plane corner onto the ground plane and grow the bounding box
        this.cornerPos.setCoords(this.farCenter.x + this.upAxis.x - this.rightAxis.x, this.farCenter.y + this.upAxis.y - this.rightAxis.y, this.farCenter.z + this.upAxis.z - this.rightAxis.z);
        // t scales the ray from camera to corner so that it meets height 0. For example, camera
        // height 100 and corner height -400 give t = 100 / 500 = 0.2, and the projected z is 100 +
        // (-500 × 0.2) = 0. t is positive only when the corner lies below the camera.
        final float t1 = this.cameraPos.z / (this.cameraPos.z - this.cornerPos.z);
        this.cornerPos.setCoords(this.cameraPos.x + (this.cornerPos.x - this.cameraPos.x) * t1, this.cameraPos.y + (this.cornerPos.y - this.cameraPos.y) * t1, this.cameraPos.z + (this.cornerPos.z - this.cameraPos.z) * t1);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.cornerPos.x), Math.min(this.minCorner.y, this.cornerPos.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.cornerPos.x), Math.max(this.maxCorner.y, this.cornerPos.y));
        this.cornerPos.setCoords(this.farCenter.x + this.upAxis.x + this.rightAxis.x, this.farCenter.y + this.upAxis.y + this.rightAxis.y, this.farCenter.z + this.upAxis.z + this.rightAxis.z);
        final float t2 = this.cameraPos.z / (this.cameraPos.z - this.cornerPos.z);
        this.cornerPos.setCoords(this.cameraPos.x + (this.cornerPos.x - this.cameraPos.x) * t2, this.cameraPos.y + (this.cornerPos.y - this.cameraPos.y) * t2, this.cameraPos.z + (this.cornerPos.z - this.cameraPos.z) * t2);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.cornerPos.x), Math.min(this.minCorner.y, this.cornerPos.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.cornerPos.x), Math.max(this.maxCorner.y, this.cornerPos.y));
        this.cornerPos.setCoords(this.farCenter.x - this.upAxis.x - this.rightAxis.x, this.farCenter.y - this.upAxis.y - this.rightAxis.y, this.farCenter.z - this.upAxis.z - this.rightAxis.z);
        final float t3 = this.cameraPos.z / (this.cameraPos.z - this.cornerPos.z);
        this.cornerPos.setCoords(this.cameraPos.x + (this.cornerPos.x - this.cameraPos.x) * t3, this.cameraPos.y + (this.cornerPos.y - this.cameraPos.y) * t3, this.cameraPos.z + (this.cornerPos.z - this.cameraPos.z) * t3);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.cornerPos.x), Math.min(this.minCorner.y, this.cornerPos.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.cornerPos.x), Math.max(this.maxCorner.y, this.cornerPos.y));
        this.cornerPos.setCoords(this.farCenter.x - this.upAxis.x + this.rightAxis.x, this.farCenter.y - this.upAxis.y + this.rightAxis.y, this.farCenter.z - this.upAxis.z + this.rightAxis.z);
        final float t4 = this.cameraPos.z / (this.cameraPos.z - this.cornerPos.z);
        this.cornerPos.setCoords(this.cameraPos.x + (this.cornerPos.x - this.cameraPos.x) * t4, this.cameraPos.y + (this.cornerPos.y - this.cameraPos.y) * t4, this.cameraPos.z + (this.cornerPos.z - this.cameraPos.z) * t4);
        this.minCorner.setCoords(Math.min(this.minCorner.x, this.cornerPos.x), Math.min(this.minCorner.y, this.cornerPos.y));
        this.maxCorner.setCoords(Math.max(this.maxCorner.x, this.cornerPos.x), Math.max(this.maxCorner.y, this.cornerPos.y));
        // The box is clamped to plus or minus UNIT_SIZE on both axes.
        this.minCorner.setCoords(Math.max(this.minCorner.x, -Const.UNIT_SIZE), Math.max(this.minCorner.y, -Const.UNIT_SIZE));
        this.maxCorner.setCoords(Math.min(this.maxCorner.x, Const.UNIT_SIZE), Math.min(this.maxCorner.y, Const.UNIT_SIZE));
        this.layers.setReadLock(true);
        // The layer list is copied under the read lock, and the copy is iterated after the lock is
        // released, so calculateVisibleElements runs without holding it.
        final List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>(this.layers.getVectorLayers());
        this.layers.setReadLock(false);
        for (final VectorLayer layer : vectorLayers) {
            // The JTS Envelope constructor takes minX, maxX, minY, maxY in that order.
            layer.calculateVisibleElements(new Envelope(this.minCorner.x, this.maxCorner.x, this.minCorner.y, this.maxCorner.y), this.zoomLevel);
        }
        this.mapRenderer.onStop();
    }
}
