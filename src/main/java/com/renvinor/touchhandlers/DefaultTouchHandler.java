/*
 * Turns Android touch events into camera moves for the map renderer through a state machine kept
 * in gestureState. In the click state, events go to a ClickThread. Once a single pointer pans or
 * two pointers are classified, onTouchEvent moves the camera directly: one pointer pans, and two
 * pointers either pinch (pan, zoom and, if allowed, rotate together) or tilt. pointerPos and
 * secondPointerPos hold screen pixels in the dual-pointer and tilt states and map coordinates in
 * the pan and pinch states; each transition into the pan or pinch state converts them with
 * screenToMap. onStartMapping hands this handler to the click thread and onStopMapping clears it.
 */
package com.renvinor.touchhandlers;

import android.view.MotionEvent;

import com.renvinor.render.MapRenderer;
import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.ui.ClickThread;
import com.renvinor.ui.MotionEventWrap;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;

public final class DefaultTouchHandler implements TouchHandler {
    // single pointer panning
    private static final int STATE_PAN = 0;
    // two pointers down, gesture not yet recognized
    private static final int STATE_DUAL_POINTER = 1;
    /**
     * Two pointers moving vertically in the same direction change the camera tilt.
     */
    private static final int STATE_TILT = 2;
    // two pointer pan, zoom and rotation
    private static final int STATE_PINCH = 3;
    // events are passed to the click detection thread
    private static final int STATE_CLICK = 4;
    /**
     * Path length in screen pixels that either pointer must travel before an undecided two-pointer
     * gesture is classified by its direction.
     */
    private static final float MIN_PINCH_MOTION = 30;
    /**
     * Passed as the last argument of every screenToMap call here, so all screen-to-map conversions
     * use the same value.
     */
    private static final float UNSCALED_RENDER_RES = 0.45f;

    /**
     * Touch handling starts in the click state, and a pan that ends returns to it.
     */
    private int gestureState = STATE_CLICK;
    /**
     * Reference position of the first pointer from the previous event; the pan code subtracts map
     * points from it while the tilt code subtracts screen y, so its unit depends on the state.
     */
    private MapPos pointerPos = new MapPos();
    private MapPos secondPointerPos = new MapPos();
    /**
     * Vector from the first to the second pointer in map coordinates for the current event;
     * initialPinchVector and initialPinchDistance hold the same for the previous event, so each
     * pinch step applies only the change since then.
     */
    private MapPos pinchVector = new MapPos();
    private MapPos initialPinchVector = new MapPos();
    /**
     * Stays -1 until a pinch has started and measured the two pointers.
     */
    private float initialPinchDistance = -1;
    /**
     * Scratch vector reused for deltas, rotated offsets and the eye offset in several branches.
     */
    private MapPos moveDelta = new MapPos();
    /**
     * x and y sum the first pointer's signed movement in pixels and z sums its path length;
     * secondTotalMove does the same for the second pointer, and both are reset when a two-pointer
     * gesture starts.
     */
    private MapPos totalMove = new MapPos();
    private MapPos secondTotalMove = new MapPos();

    private ClickThread clickThread = new ClickThread();

    private MapRenderer mapRenderer;
    private Options options;
    private Constraints constraints;

    /**
     * Set when the first pointer goes down in the click state and cleared when a second pointer
     * goes down; only a pan released while it is still set calls disableGestures.
     */
    private boolean pointerDown;

    public DefaultTouchHandler(MapRenderer mapRenderer, Components components) {
        this.mapRenderer = mapRenderer;

        constraints = components.constraints;
        options = components.options;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        float x0 = event.getX();
        float y0 = event.getY();
        MapPos eye;
        MapPos target;
        MapPos lookAt;
        // getAction is not masked, so each case compares the raw action; ACTION_POINTER_2_DOWN and
        // ACTION_POINTER_2_UP are the values that carry pointer index 1.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            switch (gestureState) {
            // The pointer at index 1 stays down, so its screen position is converted to the map
            // reference for continuing as a one-pointer pan.
            case STATE_DUAL_POINTER:
                pointerPos = mapRenderer.screenToMap(
                        MotionEventWrap.getX(event, 1),
                        MotionEventWrap.getY(event, 1), UNSCALED_RENDER_RES);
                gestureState = STATE_PAN;
                break;

            case STATE_TILT:
                pointerPos = mapRenderer.screenToMap(
                        MotionEventWrap.getX(event, 1),
                        MotionEventWrap.getY(event, 1), UNSCALED_RENDER_RES);
                gestureState = STATE_PAN;
                break;

            case STATE_PINCH:
                // In pinch, secondPointerPos is already in map coordinates from the last move, so
                // it is copied instead of converted.
                pointerPos.setCoords(secondPointerPos.x, secondPointerPos.y, 0);
                gestureState = STATE_PAN;
                break;

            case STATE_PAN:
                // pointerDown is still true only when no second pointer joined since the touch
                // began.
                if (pointerDown) {
                    mapRenderer.disableGestures();
                }
                gestureState = STATE_CLICK;
                break;

            case STATE_CLICK:
                if (clickThread.isRunning()) {
                    clickThread.pointer1Up();
                }
                break;

            default:
                break;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            switch (gestureState) {
            // Panning keeps the eye's offset from the target and moves the target by how far the
            // map point under the finger moved.
            case STATE_PAN: {
                mapRenderer.setLocked(true);
                eye = mapRenderer.getEyePos();
                target = mapRenderer.getTargetPos();
                mapRenderer.setLocked(false);

                // eye becomes the offset from the target in x and y, while z stays as the eye
                // height.
                eye.setCoords(eye.x - target.x, eye.y - target.y);
                MapPos dest = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                moveDelta.setCoords(dest.x - pointerPos.x, dest.y - pointerPos.y);
                // The target moves by the negative of that difference, so the map point stored in
                // pointerPos ends up back under the finger.
                target.setCoords(target.x - moveDelta.x, target.y - moveDelta.y);

                boolean seamlessPan = options.isSeamlessHorizontalPan();
                Bounds mapBoundsInternal = constraints.getMapBoundsInternal();
                // ensure that x coordinate is within map bounds or wrap around
                // edges
                if (!seamlessPan || mapBoundsInternal.left != -Const.UNIT_SIZE
                        || mapBoundsInternal.right != Const.UNIT_SIZE) {
                    target.x = Utils.toRange(target.x, mapBoundsInternal.left, mapBoundsInternal.right);
                }
                target.y = Utils.toRange(target.y, mapBoundsInternal.bottom, mapBoundsInternal.top);
                int wrapAroundAnimation = 0; // mark that we need wrap around
                                             // animation
                if (seamlessPan) {
                    // Wrapping shifts x by one world width: a target x of UNIT_SIZE + 5 becomes
                    // -UNIT_SIZE + 5, and -UNIT_SIZE - 5 becomes UNIT_SIZE - 5.
                    if (target.x > Const.UNIT_SIZE) {
                        target.x = -Const.UNIT_SIZE + (target.x - Const.UNIT_SIZE);
                        wrapAroundAnimation = 1;

                    } else if (target.x < -Const.UNIT_SIZE) {
                        wrapAroundAnimation = -1;
                        target.x = Const.UNIT_SIZE + (target.x + Const.UNIT_SIZE);
                    }
                }
                // Adding the stored offset back moves the eye together with the clamped or wrapped
                // target.
                eye.setCoords(eye.x + target.x, eye.y + target.y);

                mapRenderer.setCamera(eye.x, eye.y, eye.z, target.x, target.y,
                        false, false, false);

                // for seamless pan report the wrap around direction
                if (wrapAroundAnimation != 0) {
                    // setAnimating receives true for a wrap past the left edge and false for a
                    // wrap past the right edge.
                    mapRenderer.setAnimating(wrapAroundAnimation == -1);
                }
                // The camera has moved, so the finger's map point is read again as the reference
                // for the next move.
                pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                break;
            }

            // Two pointers not yet classified; positions and totals here are in screen pixels.
            case STATE_DUAL_POINTER: {
                float x1 = MotionEventWrap.getX(event, 1);
                float y1 = MotionEventWrap.getY(event, 1);

                // Pointers more than 360 pixels apart vertically start a pinch at once.
                if (Math.abs(y0 - y1) > 360.0f) {
                    gestureState = STATE_PINCH;

                } else {
                    // Add this event's movement of each pointer to that pointer's totals.
                    moveDelta.setCoords(x0 - pointerPos.x, y0 - pointerPos.y);
                    totalMove.setCoords(totalMove.x + moveDelta.x, totalMove.y
                            + moveDelta.y, totalMove.z
                            + (float) Math.sqrt(moveDelta.x * moveDelta.x + moveDelta.y
                                    * moveDelta.y));

                    moveDelta.setCoords(x1 - secondPointerPos.x, y1 - secondPointerPos.y);
                    secondTotalMove.setCoords(secondTotalMove.x + moveDelta.x, secondTotalMove.y
                            + moveDelta.y, secondTotalMove.z
                            + (float) Math.sqrt(moveDelta.x * moveDelta.x + moveDelta.y
                                    * moveDelta.y));

                    // After either pointer has travelled more than 10 pixels, vertical movements
                    // of opposite sign, or none at all from one pointer, mean a pinch.
                    if (totalMove.z > 10 || secondTotalMove.z > 10) {
                        if (totalMove.y * secondTotalMove.y <= 0) {
                            gestureState = STATE_PINCH;
                        }
                    }

                    if (gestureState == STATE_DUAL_POINTER) {
                        // Otherwise, once either pointer passes MIN_PINCH_MOTION, a net direction
                        // within about 45 degrees of horizontal for either pointer gives a pinch,
                        // and two mostly vertical movements give tilt; totals (3, -40) and (2,
                        // -38) give cosa about 0.075 and 0.053, so the state becomes tilt.
                        if (totalMove.z > MIN_PINCH_MOTION || secondTotalMove.z > MIN_PINCH_MOTION) {
                            float cosa = (float) (totalMove.x / Math.sqrt(totalMove.x * totalMove.x
                                    + totalMove.y * totalMove.y));
                            if (Math.abs(cosa) > 0.707f) {
                                gestureState = STATE_PINCH;

                            } else {
                                cosa = (float) (secondTotalMove.x / Math.sqrt(secondTotalMove.x
                                        * secondTotalMove.x + secondTotalMove.y * secondTotalMove.y));
                                if (Math.abs(cosa) > 0.707f) {
                                    gestureState = STATE_PINCH;

                                } else {
                                    gestureState = STATE_TILT;
                                }
                            }
                        }
                    }
                }

                // Entering pinch converts both pointers to map coordinates and records their
                // distance as the baseline for the first pinch step; otherwise the screen
                // positions are kept for the next delta.
                if (gestureState == STATE_PINCH) {
                    pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                    secondPointerPos = mapRenderer.screenToMap(x1, y1, UNSCALED_RENDER_RES);
                    initialPinchVector.setCoords(secondPointerPos.x - pointerPos.x,
                            secondPointerPos.y - pointerPos.y);
                    initialPinchDistance = (float) Math.sqrt(initialPinchVector.x
                            * initialPinchVector.x + initialPinchVector.y * initialPinchVector.y);
                } else {
                    pointerPos.setCoords(x0, y0);
                    secondPointerPos.setCoords(x1, y1);
                }
                break;
            }

            // Each pinch step pans by the first pointer's map movement, rotates and zooms around
            // the first pointer, then measures the pointers again.
            case STATE_PINCH: {
                float x1 = MotionEventWrap.getX(event, 1);
                float y1 = MotionEventWrap.getY(event, 1);
                mapRenderer.setLocked(true);
                eye = mapRenderer.getEyePos();
                target = mapRenderer.getTargetPos();
                lookAt = mapRenderer.getUpVector();
                float distanceConstant = mapRenderer.getCameraDistanceConstant();
                mapRenderer.setLocked(false);

                MapPos first = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                MapPos second = mapRenderer.screenToMap(x1, y1, UNSCALED_RENDER_RES);

                pinchVector.setCoords(second.x - first.x, second.y - first.y, 0);
                float pinchDistance = (float) Math.sqrt(pinchVector.x * pinchVector.x + pinchVector.y
                        * pinchVector.y);
                moveDelta.setCoords(first.x - pointerPos.x, first.y - pointerPos.y, 0);
                eye.setCoords(eye.x - moveDelta.x, eye.y - moveDelta.y, eye.z);
                // Shifting eye and target by the negative of the first pointer's movement puts
                // pointerPos back under the first finger, so it serves as the pivot below.
                target.setCoords(target.x - moveDelta.x, target.y - moveDelta.y, target.z);

                if (constraints.isRotatable()) {
                    // dotx and crossx are the cosine and sine of the angle between the previous
                    // and current pinch vectors, from the dot and cross products divided by both
                    // lengths; eye and target are rotated by that angle about pointerPos, and the
                    // up vector is turned by it too.
                    float scale = initialPinchDistance * pinchDistance;
                    float dotx = (pinchVector.x * initialPinchVector.x + pinchVector.y
                            * initialPinchVector.y)
                            / scale;
                    float crossx = (pinchVector.x * initialPinchVector.y - pinchVector.y
                            * initialPinchVector.x)
                            / scale;

                    moveDelta.setCoords(pointerPos.x - eye.x, pointerPos.y - eye.y, 0);
                    moveDelta.setCoords(moveDelta.x * dotx - moveDelta.y * crossx, moveDelta.x
                            * crossx + moveDelta.y * dotx, 0);
                    eye.setCoords(pointerPos.x - moveDelta.x, pointerPos.y - moveDelta.y, eye.z);

                    moveDelta.setCoords(pointerPos.x - target.x, pointerPos.y - target.y, 0);
                    moveDelta.setCoords(moveDelta.x * dotx - moveDelta.y * crossx, moveDelta.x
                            * crossx + moveDelta.y * dotx, 0);

                    target.setCoords(pointerPos.x - moveDelta.x, pointerPos.y - moveDelta.y,
                            target.z);
                    lookAt.setCoords(lookAt.x * dotx - lookAt.y * crossx, lookAt.x * crossx + lookAt.y * dotx, 0);
                }

                // moveDelta now holds the eye's offset from the target, with z as the eye height.
                moveDelta.setCoords(eye.x - target.x, eye.y - target.y, eye.z);

                float length = (float) Math.sqrt(moveDelta.x * moveDelta.x + moveDelta.y
                        * moveDelta.y + moveDelta.z * moveDelta.z);
                // Fingers spreading from 100 to 200 map units give scale 0.5, halving an
                // eye-target distance of 400 to 200; the checks below adjust scale so the new
                // distance stays inside the zoom range.
                float scale = initialPinchDistance / pinchDistance;
                Range zoomRange = constraints.getZoomRange();
                // The camera distance is kept between distanceConstant / 2^zoomRange.max and
                // distanceConstant / 2^zoomRange.min. For example, distanceConstant 1000 with
                // zoomRange.min 2 caps it at 250.
                float min = distanceConstant / (float) Math.pow(2, zoomRange.min);
                if (length * scale > min) {
                    scale = min / length;

                } else {
                    float max = distanceConstant / (float) Math.pow(2, zoomRange.max);
                    if (length * scale < max) {
                        scale = max / length;
                    }
                }

                moveDelta.setCoords(moveDelta.x * scale, moveDelta.y * scale, moveDelta.z * scale);
                // Scaling the target toward pointerPos centres the zoom on the pivot rather than
                // on the target; the eye then sits at the scaled offset from the new target, with
                // the scaled height.
                target.setCoords(pointerPos.x + scale * (target.x - pointerPos.x), pointerPos.y
                        + scale * (target.y - pointerPos.y), 0);

                boolean seamlessPan = options.isSeamlessHorizontalPan();
                Bounds mapBoundsInternal = constraints.getMapBoundsInternal();
                // ensure that x coordinate is within map bounds or wrap around
                // edges
                if (!seamlessPan || mapBoundsInternal.left != -Const.UNIT_SIZE
                        || mapBoundsInternal.right != Const.UNIT_SIZE) {
                    target.x = Utils.toRange(target.x, mapBoundsInternal.left, mapBoundsInternal.right);
                }
                target.y = Utils.toRange(target.y, mapBoundsInternal.bottom, mapBoundsInternal.top);

                int wrapAroundAnimation = 0; // mark that we need wrap around
                                             // animation
                if (seamlessPan) {
                    if (target.x > Const.UNIT_SIZE) {
                        target.x = -Const.UNIT_SIZE + (target.x - Const.UNIT_SIZE);
                        wrapAroundAnimation = 1;

                    } else if (target.x < -Const.UNIT_SIZE) {
                        wrapAroundAnimation = -1;
                        target.x = Const.UNIT_SIZE + (target.x + Const.UNIT_SIZE);
                    }
                }

                eye.setCoords(target.x + moveDelta.x, target.y + moveDelta.y, moveDelta.z);
                mapRenderer.setCameraWithUp(eye.x, eye.y, eye.z, target.x, target.y,
                        lookAt.x, lookAt.y, 0, true, true, true);

                // for seamless pan report the wrap around direction
                if (wrapAroundAnimation != 0) {
                    mapRenderer.setAnimating(wrapAroundAnimation == -1);
                }

                // The pointers are measured again after the camera change, so the next event
                // applies only the movement, rotation and zoom since this one.
                pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                secondPointerPos = mapRenderer.screenToMap(x1, y1, UNSCALED_RENDER_RES);
                initialPinchVector.setCoords(secondPointerPos.x - pointerPos.x,
                        secondPointerPos.y - pointerPos.y, 0);
                initialPinchDistance = (float) Math.sqrt(initialPinchVector.x
                        * initialPinchVector.x + initialPinchVector.y * initialPinchVector.y);
                break;
            }

            // Tilt keeps the eye-target distance and changes only the elevation angle.
            case STATE_TILT: {
                mapRenderer.setLocked(true);
                eye = mapRenderer.getEyePos();
                target = mapRenderer.getTargetPos();
                lookAt = mapRenderer.getUpVector();
                mapRenderer.setLocked(false);

                moveDelta.setCoords(eye.x - target.x, eye.y - target.y, eye.z);
                float length = (float) Math.sqrt(moveDelta.x * moveDelta.x + moveDelta.y * moveDelta.y
                        + moveDelta.z * moveDelta.z);

                // vertical pointer movement changes the tilt angle
                float dphi = (float) Math.asin(moveDelta.z / length);
                // dphi starts as the current elevation, asin(height / distance), and the vertical
                // finger movement in pixels times a fixed factor is added in radians, so moving
                // down raises it and moving up lowers it before it is clamped to the tilt range.
                dphi += (y0 - pointerPos.y) * 0.0034906585f;
                Range tiltRange = constraints.getTiltRangeRad();
                dphi = Math.max(tiltRange.min, Math.min(tiltRange.max, dphi));

                // The new height is sin(dphi) times the distance, and the ground distance is what
                // remains: distance 100 and a dphi of 30 degrees give height 50 and ground
                // distance about 86.6.
                float h = (float) Math.sin(Utils.toRange(dphi, tiltRange.min, tiltRange.max));
                moveDelta.z = h * length;
                length = (float) Math.sqrt(length * length - moveDelta.z * moveDelta.z);

                // The eye is placed that ground distance from the target, opposite to the up
                // vector's x and y.
                mapRenderer.setCamera(target.x - lookAt.x * length, target.y - lookAt.y * length,
                        moveDelta.z, target.x, target.y, false, true, true);

                // Tilt keeps pointerPos in screen pixels for the next vertical delta.
                pointerPos.setCoords(x0, y0);
                break;
            }

            case STATE_CLICK:
                if (clickThread.isRunning()) {
                    clickThread.pointer1Moved(x0, y0);
                }
                break;

            default:
                break;
            }
            break;

        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            switch (gestureState) {
            case STATE_PAN:
                totalMove.setCoords(0, 0, 0);
                secondTotalMove.setCoords(0, 0, 0);
                pointerPos.setCoords(x0, y0, 0);
                secondPointerPos.setCoords(0, 0, 0);
                gestureState = STATE_DUAL_POINTER;
                break;

            // A new touch clears the renderer's cache, starts the click thread if it is not
            // running and reports the press to it.
            case STATE_CLICK:
                pointerDown = true;
                mapRenderer.clearCache();
                if (!clickThread.isRunning()) {
                    clickThread.init();
                }
                clickThread.pointer1Down(x0, y0);
                break;

            default:
                break;
            }
            break;

        case MotionEvent.ACTION_POINTER_2_DOWN:
            // A second pointer means the touch is no longer a one-pointer drag, so a later pan
            // release will not call disableGestures.
            pointerDown = false;
            switch (gestureState) {
            case STATE_PAN:
                totalMove.setCoords(0, 0, 0);
                secondTotalMove.setCoords(0, 0, 0);
                pointerPos.setCoords(x0, y0, 0);
                secondPointerPos.setCoords(MotionEventWrap.getX(event, 1), MotionEventWrap.getY(event, 1), 0);
                gestureState = STATE_DUAL_POINTER;
                break;

            case STATE_CLICK: {
                float x1 = MotionEventWrap.getX(event, 1);
                float y1 = MotionEventWrap.getY(event, 1);
                if (clickThread.isRunning()) {
                    clickThread.pointer2Down(x1, y1);
                } else {
                    // Without a running click thread, classification starts directly from both
                    // screen positions.
                    dualPointer(x0, y0, x1, y1);
                }
                break;
            }

            default:
                break;
            }
            break;

        case MotionEvent.ACTION_POINTER_2_UP:
            switch (gestureState) {
            case STATE_DUAL_POINTER:
                // When the second pointer lifts, the first pointer continues as a pan from its map
                // position; a pinch already holds pointerPos in map coordinates, so it switches
                // without converting.
                pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                gestureState = STATE_PAN;
                break;

            case STATE_TILT:
                pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
                gestureState = STATE_PAN;
                break;

            case STATE_PINCH:
                gestureState = STATE_PAN;
                break;

            case STATE_CLICK:
                if (clickThread.isRunning()) {
                    clickThread.pointer2Up();
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // Every event is reported as handled.
        return true;
    }

    @Override
    public final void click(float x, float y) {
        mapRenderer.click(x, y);
    }

    @Override
    public final void longClick(float x, float y) {
        mapRenderer.longClick(x, y);
        // After a long press, the same pointer continues as a pan anchored at the press point.
        singlePointer(x, y);
    }

    @Override
    public final void doubleClick(float x, float y) {
        // doubleClick zooms by +1 and dualClick by -1, each only when its option is enabled.
        if (options.isDoubleClickZoomIn()) {
            mapRenderer.zoom(1);
        }
    }

    @Override
    public final void dualClick() {
        if (options.isDualClickZoomOut()) {
            mapRenderer.zoom(-1);
        }
    }

    @Override
    public final void singlePointer(float x0, float y0) {
        pointerPos = mapRenderer.screenToMap(x0, y0, UNSCALED_RENDER_RES);
        gestureState = STATE_PAN;
    }

    @Override
    public final void dualPointer(float x0, float y0, float x1, float y1) {
        // Unlike singlePointer, positions stay in screen pixels, because the dual-pointer state
        // measures raw pixel movement.
        totalMove.setCoords(0, 0, 0);
        secondTotalMove.setCoords(0, 0, 0);
        pointerPos.setCoords(x0, y0, 0);
        secondPointerPos.setCoords(x1, y1, 0);
        gestureState = STATE_DUAL_POINTER;
    }

    @Override
    public final void onStartMapping() {
        // The click thread receives this handler while mapping is active and null after
        // onStopMapping.
        clickThread.setTouchHandler(this);
    }

    @Override
    public final void onStopMapping() {
        clickThread.setTouchHandler(null);
    }
}
