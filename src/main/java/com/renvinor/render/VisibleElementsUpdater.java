/*
 * Finds the ground area the camera can see and asks each vector layer to compute its visible
 * elements for it. run reads camera state from the map renderer, builds a view rectangle at
 * viewRadius along the view direction, and projects its four corners onto the z = 0 plane. It
 * takes their x/y bounding box clamped to the world square and passes it, with a zoom level
 * derived from camera height, to every vector layer, bracketed by the renderer's onStart and
 * onStop.
 */
package com.renvinor.render;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

public final class VisibleElementsUpdater implements Runnable {

    private MapPos eyePos, targetPos, upVector;
    private float viewRadius, aspectRatio, distanceConstant;
    private MapPos upAxis, rightAxis, center, cornerPos;
    private MapPos minCorner, maxCorner;

    private int zoomLevel;
    private boolean skipDelay;
    private final Layers layers;
    private final MapRenderer mapRenderer;
    private final Options options;

    public VisibleElementsUpdater(final boolean skipDelay, final Components components) {
        eyePos = new MapPos();
        upAxis = new MapPos();
        rightAxis = new MapPos();
        center = new MapPos();
        cornerPos = new MapPos();
        minCorner = new MapPos();
        maxCorner = new MapPos();

        this.skipDelay = skipDelay;
        this.layers = components.layers;
        this.mapRenderer = components.mapRenderers.getMapRenderer();
        this.options = components.options;
    }

    @Override
    public void run() {
        // Unless skipDelay is set, waits 400 ms first; an interrupt only ends the wait early and
        // the update still runs.
        if (!this.skipDelay) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
        }
        // All camera values are taken inside one setLocked(true)/setLocked(false) section.
        this.mapRenderer.setLocked(true);

        eyePos = this.mapRenderer.getEyePos();
        targetPos = this.mapRenderer.getTargetPos();
        upVector = this.mapRenderer.getUpVector();
        // Eye height 2 with draw distance 8 gives a view radius of 16.
        viewRadius = eyePos.z * options.getDrawDistance();
        aspectRatio = this.mapRenderer.getAspectRatio();
        distanceConstant = this.mapRenderer.getCameraDistanceConstant();

        this.mapRenderer.setLocked(false);

        // Derived from the eye height over the camera distance constant, divided by
        // Const.LOG_E_05; the int cast truncates toward zero.
        zoomLevel = (int) ((float) Math.log(eyePos.z / distanceConstant) / Const.LOG_E_05);
        this.mapRenderer.onStart();

        // Calculate position of four coner of view frustum
        float yOffset = viewRadius * Const.HALF_FOV_COS_Y;
        // The rectangle's width follows the screen: aspect ratio 1.5 makes xOffset 1.5 times
        // yOffset.
        float xOffset = yOffset * aspectRatio;
        // Min starts at the largest and max at the smallest world value, so the first corner
        // replaces both.
        minCorner.setCoords(Const.UNIT_SIZE, Const.UNIT_SIZE);
        maxCorner.setCoords(-Const.UNIT_SIZE, -Const.UNIT_SIZE);
        // auxiliary vector p, for base vector count
        MapPos p = new MapPos((targetPos.x - eyePos.x) / 2, (targetPos.y - eyePos.y) / 2,
                targetPos.z - eyePos.z);
        p.normalize3D();

        // Cross products give a right axis perpendicular to the up vector and view direction, then
        // an up axis perpendicular to right and view; each is normalized and scaled to its half
        // extent.
        rightAxis.setCoords(
                upVector.y * p.z - upVector.z * p.y,
                upVector.z * p.x - upVector.x * p.z,
                upVector.x * p.y - upVector.y * p.x);
        rightAxis.normalize3D();
        rightAxis.setCoords(rightAxis.x * xOffset, rightAxis.y * xOffset, rightAxis.z * xOffset);

        upAxis.setCoords(
                rightAxis.y * p.z - rightAxis.z * p.y,
                rightAxis.z * p.x - rightAxis.x * p.z,
                rightAxis.x * p.y - rightAxis.y * p.x);
        upAxis.normalize3D();
        upAxis.setCoords(upAxis.x * yOffset, upAxis.y * yOffset, upAxis.z * yOffset);

        center.setCoords(eyePos.x + p.x * viewRadius, eyePos.y + p.y * viewRadius, eyePos.z + p.z
                * viewRadius);

        cornerPos.setCoords(center.x + upAxis.x - rightAxis.x, center.y + upAxis.y - rightAxis.y,
                center.z + upAxis.z - rightAxis.z);
        // Scaling the eye-to-corner ray by eye.z / (eye.z - corner.z) brings its z to 0: eye
        // height 10 and corner height 5 give delta 2, doubling the ray.
        float delta1 = eyePos.z / (eyePos.z - cornerPos.z);
        cornerPos.setCoords(eyePos.x + delta1 * (cornerPos.x - eyePos.x), eyePos.y + delta1
                * (cornerPos.y - eyePos.y), eyePos.z + delta1 * (cornerPos.z - eyePos.z));
        minCorner.setCoords(Math.min(minCorner.x, cornerPos.x), Math.min(minCorner.y, cornerPos.y));
        maxCorner.setCoords(Math.max(maxCorner.x, cornerPos.x), Math.max(maxCorner.y, cornerPos.y));

        cornerPos.setCoords(center.x + upAxis.x + rightAxis.x, center.y + upAxis.y + rightAxis.y,
                center.z + upAxis.z + rightAxis.z);
        float delta2 = eyePos.z / (eyePos.z - cornerPos.z);
        cornerPos.setCoords(eyePos.x + delta2 * (cornerPos.x - eyePos.x), eyePos.y + delta2
                * (cornerPos.y - eyePos.y), eyePos.z + delta2 * (cornerPos.z - eyePos.z));
        minCorner.setCoords(Math.min(minCorner.x, cornerPos.x), Math.min(minCorner.y, cornerPos.y));
        maxCorner.setCoords(Math.max(maxCorner.x, cornerPos.x), Math.max(maxCorner.y, cornerPos.y));

        cornerPos.setCoords(center.x - upAxis.x - rightAxis.x, center.y - upAxis.y - rightAxis.y,
                center.z - upAxis.z - rightAxis.z);
        float delta3 = eyePos.z / (eyePos.z - cornerPos.z);
        cornerPos.setCoords(eyePos.x + delta3 * (cornerPos.x - eyePos.x), eyePos.y + delta3
                * (cornerPos.y - eyePos.y), eyePos.z + delta3 * (cornerPos.z - eyePos.z));
        minCorner.setCoords(Math.min(minCorner.x, cornerPos.x), Math.min(minCorner.y, cornerPos.y));
        maxCorner.setCoords(Math.max(maxCorner.x, cornerPos.x), Math.max(maxCorner.y, cornerPos.y));

        cornerPos.setCoords(center.x - upAxis.x + rightAxis.x, center.y - upAxis.y + rightAxis.y,
                center.z - upAxis.z + rightAxis.z);
        float delta4 = eyePos.z / (eyePos.z - cornerPos.z);
        cornerPos.setCoords(eyePos.x + delta4 * (cornerPos.x - eyePos.x), eyePos.y + delta4
                * (cornerPos.y - eyePos.y), eyePos.z + delta4 * (cornerPos.z - eyePos.z));
        minCorner.setCoords(Math.min(minCorner.x, cornerPos.x), Math.min(minCorner.y, cornerPos.y));
        maxCorner.setCoords(Math.max(maxCorner.x, cornerPos.x), Math.max(maxCorner.y, cornerPos.y));

        // Keeps the box inside the world square of half side UNIT_SIZE.
        minCorner.setCoords(Math.max(minCorner.x, -Const.UNIT_SIZE),
                Math.max(minCorner.y, -Const.UNIT_SIZE));
        maxCorner.setCoords(Math.min(maxCorner.x, Const.UNIT_SIZE),
                Math.min(maxCorner.y, Const.UNIT_SIZE));

        // copy the layer list under the read lock, then work on the copy
        layers.setReadLock(true);
        // The calculateVisibleElements calls below run with the read lock already released.
        List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>(layers.getVectorLayers())  ;  
        layers.setReadLock(false);
        for (VectorLayer vl : vectorLayers) {
            // JTS Envelope takes x1, x2, y1, y2, so the box is passed as min x, max x, min y, max
            // y.
            vl.calculateVisibleElements(new Envelope(minCorner.x, maxCorner.x, minCorner.y,
                    maxCorner.y), zoomLevel);
        }

        this.mapRenderer.onStop();
    }
}
