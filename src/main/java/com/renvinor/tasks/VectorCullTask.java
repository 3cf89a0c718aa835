/*
 * Computes the ground-plane rectangle covered by the current camera view, then asks every vector
 * layer to recalculate its visible elements for that rectangle and a derived zoom level. run reads
 * the camera values from the renderer and places the far plane of the view at a distance
 * proportional to the eye height. It projects the plane's four corners onto z = 0 along rays from
 * the eye and keeps their bounding box, clamped to the world square. The MapPos fields are scratch
 * vectors filled during run.
 */
package com.renvinor.tasks;

import com.renvinor.render.MapRenderer;
import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

public class VectorCullTask implements Runnable {
    private MapPos eyePos;
    private MapPos targetPos;
    private MapPos upVector;
    private float cullDistance;
    private float aspectRatio;
    private int zoomLevel;
    private float distanceConstant;
    /**
     * When true, run starts at once; otherwise it waits 400 ms before reading the camera, so the
     * cull uses the camera state after that delay.
     */
    private boolean firstFrustumCalculation;
    /**
     * Half-extents of the far plane along its vertical and sideways axes, as vectors in world
     * space.
     */
    private MapPos verticalOffset = new MapPos();
    private MapPos horizontalOffset = new MapPos();
    private MapPos farCenter = new MapPos();
    /**
     * Reused for each of the four far plane corners, first in 3D and then projected to the ground.
     */
    private MapPos corner = new MapPos();
    private final Layers layers;
    private final MapRenderer mapRenderer;
    private final Options options;
    /**
     * Running bounding box of the projected corners in x and y.
     */
    private MapPos envelopeMax = new MapPos();
    private MapPos envelopeMin = new MapPos();

    public VectorCullTask(boolean firstFrustumCalculation, Components components) {
        this.firstFrustumCalculation = firstFrustumCalculation;
        layers = components.layers;
        mapRenderer = components.mapRenderers.getMapRenderer();
        options = components.options;
    }

    @Override
    public void run() {
        if (!firstFrustumCalculation) { // the first calculation is done immediately
            // An interrupt ends the wait early, and the cull still runs.
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
        }

        // The camera values are read between setLocked(true) and setLocked(false); the rest of run
        // works only with these fields and does not hold the lock.
        mapRenderer.setLocked(true);
        eyePos = mapRenderer.getEyePos();
        targetPos = mapRenderer.getTargetPos();
        upVector = mapRenderer.getUpVector();
        // The far plane distance grows with eye height: a draw distance of 3 at eye.z 200 gives
        // 600.
        cullDistance = options.getDrawDistance() * eyePos.z;
        aspectRatio = mapRenderer.getAspectRatio();
        distanceConstant = mapRenderer.getCameraDistanceConstant();
        mapRenderer.setLocked(false);

        // The log of the ratio of eye height to the distance constant is divided by
        // Const.LOG_E_05, and the int cast truncates the result toward zero.
        zoomLevel = (int) ((float) Math.log(eyePos.z / distanceConstant) / Const.LOG_E_05);

        // onStart and onStop bracket all of the culling work for this run.
        mapRenderer.onStart();
        // The far plane's half-height comes from the field of view and the cull distance; the
        // half-width is that times the aspect ratio, so aspect 1.5 makes it 1.5 times as wide.
        float halfHeight = Const.HALF_FOV_COS_Y * cullDistance;
        float halfWidth = aspectRatio * halfHeight;
        // The box starts inverted, with min at +UNIT_SIZE and max at -UNIT_SIZE, so the first
        // corner's min/max replaces both bounds.
        envelopeMin.setCoords(Const.UNIT_SIZE, Const.UNIT_SIZE);
        envelopeMax.setCoords(-Const.UNIT_SIZE, -Const.UNIT_SIZE);
        // This is the viewing direction from eye toward target; after normalizing, moving
        // cullDistance along it reaches the far plane centre.
        MapPos direction = new MapPos(
                (targetPos.x - eyePos.x) / 2, (targetPos.y - eyePos.y) / 2,
                targetPos.z - eyePos.z);
        direction.normalize3D();
        // The cross product of upVector and direction gives the sideways axis of the far plane,
        // which is then scaled to length halfWidth.
        horizontalOffset.setCoords(upVector.y * direction.z - upVector.z * direction.y,
                upVector.z * direction.x - upVector.x * direction.z,
                upVector.x * direction.y - upVector.y * direction.x);
        horizontalOffset.normalize3D();
        horizontalOffset.setCoords(horizontalOffset.x * halfWidth, horizontalOffset.y * halfWidth, horizontalOffset.z * halfWidth);
        // The cross product of the sideways axis and direction is perpendicular to both. Scaled to
        // length halfHeight, it spans the far plane together with horizontalOffset.
        verticalOffset.setCoords(horizontalOffset.y * direction.z - horizontalOffset.z * direction.y, horizontalOffset.z
                * direction.x - horizontalOffset.x * direction.z, horizontalOffset.x
                * direction.y - horizontalOffset.y * direction.x);
        verticalOffset.normalize3D();
        verticalOffset.setCoords(verticalOffset.x * halfHeight, verticalOffset.y * halfHeight, verticalOffset.z * halfHeight);

        // project the four far plane corners to the ground plane
        farCenter.setCoords(eyePos.x + direction.x * cullDistance, eyePos.y
                + direction.y * cullDistance, eyePos.z + direction.z
                * cullDistance);
        corner.setCoords(farCenter.x + verticalOffset.x - horizontalOffset.x, farCenter.y + verticalOffset.y - horizontalOffset.y, farCenter.z + verticalOffset.z - horizontalOffset.z);
        // scale stretches the eye-to-corner ray until it reaches z = 0: eye.z 100 and corner.z 20
        // give 100 / 80 = 1.25, and the new z is 100 + (20 - 100) * 1.25 = 0.
        float scale = eyePos.z / (eyePos.z - corner.z);
        corner.setCoords(eyePos.x + (corner.x - eyePos.x) * scale, eyePos.y
                + (corner.y - eyePos.y) * scale, eyePos.z + (corner.z - eyePos.z)
                * scale);
        // Grow the bounding box by this projected corner.
        envelopeMin.setCoords(Math.min(envelopeMin.x, corner.x),
                Math.min(envelopeMin.y, corner.y));
        envelopeMax.setCoords(Math.max(envelopeMax.x, corner.x),
                Math.max(envelopeMax.y, corner.y));
        // The remaining three corners use the other sign combinations of the two offsets and are
        // projected and merged the same way.
        corner.setCoords(farCenter.x + verticalOffset.x + horizontalOffset.x, farCenter.y + verticalOffset.y + horizontalOffset.y, farCenter.z + verticalOffset.z + horizontalOffset.z);
        scale = eyePos.z / (eyePos.z - corner.z);
        corner.setCoords(eyePos.x + (corner.x - eyePos.x) * scale, eyePos.y
                + (corner.y - eyePos.y) * scale, eyePos.z + (corner.z - eyePos.z)
                * scale);
        envelopeMin.setCoords(Math.min(envelopeMin.x, corner.x),
                Math.min(envelopeMin.y, corner.y));
        envelopeMax.setCoords(Math.max(envelopeMax.x, corner.x),
                Math.max(envelopeMax.y, corner.y));
        corner.setCoords(farCenter.x - verticalOffset.x - horizontalOffset.x, farCenter.y - verticalOffset.y - horizontalOffset.y, farCenter.z - verticalOffset.z - horizontalOffset.z);
        scale = eyePos.z / (eyePos.z - corner.z);
        corner.setCoords(eyePos.x + (corner.x - eyePos.x) * scale, eyePos.y
                + (corner.y - eyePos.y) * scale, eyePos.z + (corner.z - eyePos.z)
                * scale);
        envelopeMin.setCoords(Math.min(envelopeMin.x, corner.x),
                Math.min(envelopeMin.y, corner.y));
        envelopeMax.setCoords(Math.max(envelopeMax.x, corner.x),
                Math.max(envelopeMax.y, corner.y));
        corner.setCoords(farCenter.x - verticalOffset.x + horizontalOffset.x, farCenter.y - verticalOffset.y + horizontalOffset.y, farCenter.z - verticalOffset.z + horizontalOffset.z);
        scale = eyePos.z / (eyePos.z - corner.z);
        corner.setCoords(eyePos.x + (corner.x - eyePos.x) * scale, eyePos.y
                + (corner.y - eyePos.y) * scale, eyePos.z + (corner.z - eyePos.z)
                * scale);
        envelopeMin.setCoords(Math.min(envelopeMin.x, corner.x),
                Math.min(envelopeMin.y, corner.y));
        envelopeMax.setCoords(Math.max(envelopeMax.x, corner.x),
                Math.max(envelopeMax.y, corner.y));

        // The box is cut to the world square from -UNIT_SIZE to UNIT_SIZE, so a view reaching past
        // the edge stops there.
        envelopeMin.setCoords(Math.max(envelopeMin.x, -Const.UNIT_SIZE),
                Math.max(envelopeMin.y, -Const.UNIT_SIZE));
        envelopeMax.setCoords(Math.min(envelopeMax.x, Const.UNIT_SIZE),
                Math.min(envelopeMax.y, Const.UNIT_SIZE));

        // The layer list is copied under the read lock and iterated after the lock is released, so
        // the per-layer culling runs without holding it.
        layers.setReadLock(true);
        List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>(layers
                .getVectorLayers());
        layers.setReadLock(false);
        for (VectorLayer layer : vectorLayers) {
            // JTS Envelope takes (x1, x2, y1, y2), so x bounds come first; every layer receives
            // the same box and zoom level.
            layer.calculateVisibleElements(new Envelope(envelopeMin.x,
                    envelopeMax.x, envelopeMin.y, envelopeMax.y), zoomLevel);
        }
        mapRenderer.onStop();
    }
}
