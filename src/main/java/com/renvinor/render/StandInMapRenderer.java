package com.renvinor.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Range;
import com.renvinor.components.TexCoordsQuadTreeNode;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.Style;
import com.renvinor.tasks.RasterCullTask;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.tasks.VectorCullTask;
import com.renvinor.touchhandlers.DefaultTouchHandler;
import com.renvinor.touchhandlers.TouchHandler;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.VectorLayer;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the engine's GL map renderer, which is not part of this project. It draws nothing.
 * It keeps the camera (focus point, zoom, rotation, tilt, viewport; limits from Constraints) and,
 * on each camera change and requestRender, runs the engine's own RasterCullTask and VectorCullTask,
 * so visible tiles are fetched and cached and the layers' visible elements computed. Textures are
 * "uploaded" through a GL10 stand-in that only hands out texture ids, so the texture cache keeps
 * its sizes and evictions and the decoded bitmaps are freed.
 * <p>
 * Touch: MapView's events go to the engine's DefaultTouchHandler, which moves this camera; a click
 * and a long click find the element under the point without GL picking and call the map listener.
 */
public class StandInMapRenderer implements MapRenderer {
    private final Components components;
    private final ReentrantLock lock = new ReentrantLock();

    // Camera: target in internal units, zoom, rotation and tilt in degrees (90 looks straight down)
    private float targetX;
    private float targetY;
    private float zoom;
    private float rotation;
    private float tilt = 90;
    private int width;
    private int height;

    private volatile VectorElement pickedElement;
    private final TouchHandler touchHandler;

    private final TexCoordsQuadTreeNode texCoords = new TexCoordsQuadTreeNode(Const.NR_OF_TEX_COORD_LEVELS);
    /**
     * One running and one waiting cull each: a waiting cull reads the latest camera when it runs,
     * so later requests are dropped.
     */
    private final ThreadPoolExecutor rasterCullPool = cullPool("RasterCull");
    private final ThreadPoolExecutor vectorCullPool = cullPool("VectorCull");
    private volatile boolean firstCull = true;
    private final GL10 gl;

    public StandInMapRenderer(Components components) {
        this.components = components;
        texCoords.calculateTBOs(null);
        width = Resources.getSystem().getDisplayMetrics().widthPixels;
        height = Resources.getSystem().getDisplayMetrics().heightPixels;
        final AtomicInteger textureIds = new AtomicInteger();
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        int[] ids = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            ids[(Integer) args[2] + i] = textureIds.incrementAndGet();
                        }
                    }
                    return null;
                });
        touchHandler = new DefaultTouchHandler(this, components);
    }

    private static ThreadPoolExecutor cullPool(String name) {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1),
                new TaskPoolThreadFactory(name), new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * A frame: uploads the pending textures, then culls again for the current camera.
     */
    private void frame() {
        while (components.textureMemoryCache.uploadPending(gl) == 1) {
        }
        boolean first = firstCull;
        firstCull = false;
        rasterCullPool.execute(new RasterCullTask(first, components, texCoords));
        vectorCullPool.execute(new VectorCullTask(first, components));
    }

    private void cameraChanged() {
        frame();
        MapListener mapListener = components.options.getMapListener();
        if (mapListener != null) {
            mapListener.onMapMovedInternal();
        }
    }

    // Camera values derived from the state

    private float distance() {
        return unit() / (float) Math.pow(2, zoom);
    }

    private MapPos forward() {
        float rad = rotation * Const.DEG_TO_RAD;
        return new MapPos((float) -Math.sin(rad), (float) Math.cos(rad), 0);
    }

    @Override
    public MapPos getEyePos() {
        lock.lock();
        try {
            float d = distance();
            float rad = tilt * Const.DEG_TO_RAD;
            MapPos f = forward();
            float back = d * (float) Math.cos(rad);
            return new MapPos(targetX - f.x * back, targetY - f.y * back, d * (float) Math.sin(rad));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public MapPos getTargetPos() {
        lock.lock();
        try {
            return new MapPos(targetX, targetY, 0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public MapPos getUpVector() {
        lock.lock();
        try {
            return forward();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public float[] getViewMatrix() {
        lock.lock();
        try {
            MapPos eye = getEyePos();
            MapPos up = forward();
            float[] view = new float[16];
            Matrix.setLookAtM(view, 0, eye.x, eye.y, eye.z, targetX, targetY, 0, up.x, up.y, up.z);
            return view;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public float[] getProjectionMatrix() {
        lock.lock();
        try {
            float near = Const.MIN_NEAR;
            float halfHeight = near * Const.HALF_FOV_TAN_Y;
            float halfWidth = halfHeight * getAspectRatio();
            float far = getEyePos().z * components.options.getDrawDistance();
            float[] projection = new float[16];
            Matrix.frustumM(projection, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, near, far);
            return projection;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public float getTilt() {
        return tilt;
    }

    /**
     * The distance constant R: the eye is R / 2^zoom from the target, where R is 0.1% larger than
     * {@link #unit()}, so that the culling's float log2(R / eye height) is not truncated to the
     * level below at whole zooms.
     */
    @Override
    public float getCameraDistanceConstant() {
        return 1.001f * unit();
    }

    /**
     * Eye distance at zoom 0: a tile (Options.getTileSize() pixels) of the zoom level then spans
     * that many pixels looking straight down.
     */
    private float unit() {
        return height * Const.UNIT_SIZE / (components.options.getTileSize() * Const.HALF_FOV_TAN_Y);
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public float getAspectRatio() {
        return width / (float) height;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public boolean isMoving() {
        return false;
    }

    @Override
    public void setLocked(boolean locked) {
        if (locked) {
            lock.lock();
        } else {
            lock.unlock();
        }
    }

    // Camera setters

    private void setCameraState(float x, float y, float zoom, float rotation, float tilt) {
        Constraints constraints = components.constraints;
        Bounds bounds = constraints.getMapBoundsInternal();
        Range zoomRange = constraints.getZoomRange();
        Range tiltRange = constraints.getTiltRange();
        lock.lock();
        targetX = Utils.toRange(x, bounds.left, bounds.right);
        targetY = Utils.toRange(y, bounds.bottom, bounds.top);
        this.zoom = Utils.toRange(zoom, zoomRange.min, zoomRange.max);
        if (constraints.isRotatable()) {
            this.rotation = rotation;
        }
        this.tilt = Utils.toRange(tilt, tiltRange.min, tiltRange.max);
        lock.unlock();
        cameraChanged();
    }

    @Override
    public void setFocusPoint(float x, float y) {
        setCameraState(x, y, zoom, rotation, tilt);
    }

    /** Sets the rotation, in degrees. */
    @Override
    public void setRotation(float rotation) {
        setCameraState(targetX, targetY, zoom, rotation, tilt);
    }

    /** Rotates by the given degrees. */
    @Override
    public void rotate(float deltaRotation) {
        setCameraState(targetX, targetY, zoom, rotation + deltaRotation, tilt);
    }

    /** Sets the tilt, in degrees. */
    @Override
    public void setTilt(float tilt) {
        setCameraState(targetX, targetY, zoom, rotation, tilt);
    }

    /** Tilts by the given degrees. */
    @Override
    public void tilt(float deltaTilt) {
        setCameraState(targetX, targetY, zoom, rotation, tilt + deltaTilt);
    }

    /** Sets the zoom level. */
    @Override
    public void setZoom(float zoom) {
        setCameraState(targetX, targetY, zoom, rotation, tilt);
    }

    /** Zooms by the given levels. */
    @Override
    public void zoom(float deltaZoom) {
        setCameraState(targetX, targetY, zoom + deltaZoom, rotation, tilt);
    }

    /**
     * Places the eye and the target; zoom and tilt follow from them, and the rotation from the
     * direction the eye looks in unless it looks straight down.
     */
    @Override
    public void setCamera(float posX, float posY, float posZ, float targetX, float targetY, boolean enable,
            boolean wrapped, boolean staticCameraPosition) {
        float dx = posX - targetX;
        float dy = posY - targetY;
        float horizontal = (float) Math.sqrt(dx * dx + dy * dy);
        float rotation = horizontal > posZ * 1e-4f ? (float) Math.atan2(dx, -dy) * Const.RAD_TO_DEG : this.rotation;
        setEye(posX, posY, posZ, targetX, targetY, rotation);
    }

    /**
     * Like setCamera, with the rotation from the up vector (upX, upY).
     */
    @Override
    public void setCameraWithUp(float posX, float posY, float posZ, float targetX, float targetY, float upX,
            float upY, float upZ, boolean x, boolean y, boolean redraw) {
        setEye(posX, posY, posZ, targetX, targetY, (float) Math.atan2(-upX, upY) * Const.RAD_TO_DEG);
    }

    private void setEye(float posX, float posY, float posZ, float targetX, float targetY, float rotation) {
        float dx = posX - targetX;
        float dy = posY - targetY;
        float horizontal = (float) Math.sqrt(dx * dx + dy * dy);
        float distance = (float) Math.sqrt(horizontal * horizontal + posZ * posZ);
        float zoom = (float) (Math.log(unit() / distance) / Math.log(2));
        float tilt = (float) Math.atan2(posZ, horizontal) * Const.RAD_TO_DEG;
        setCameraState(targetX, targetY, zoom, rotation, tilt);
    }

    /** Not used by callers; kept as setting tilt. */
    @Override
    public void setTilt(float tilt, float speed) {
        setTilt(tilt);
    }

    @Override
    public void resetView() {
        setCameraState(targetX, targetY, zoom, 0, 90);
    }

    @Override
    public void updateCamera() {
        touchHandler.onStartMapping();
        cameraChanged();
    }

    @Override
    public void requestRender() {
        frame();
    }

    /**
     * Ground point under the screen point (pixels from the top left of the view).
     */
    @Override
    public MapPos screenToMap(float screenX, float screenY, float distance) {
        lock.lock();
        try {
            MapPos eye = getEyePos();
            MapPos up = forward();
            MapPos look = new MapPos(targetX - eye.x, targetY - eye.y, -eye.z);
            look.normalize3D();
            MapPos right = new MapPos(look.y * up.z - look.z * up.y, look.z * up.x - look.x * up.z,
                    look.x * up.y - look.y * up.x);
            right.normalize3D();
            MapPos camUp = new MapPos(right.y * look.z - right.z * look.y, right.z * look.x - right.x * look.z,
                    right.x * look.y - right.y * look.x);
            float sx = (2 * screenX / width - 1) * Const.HALF_FOV_TAN_Y * getAspectRatio();
            float sy = (1 - 2 * screenY / height) * Const.HALF_FOV_TAN_Y;
            float dirX = look.x + right.x * sx + camUp.x * sy;
            float dirY = look.y + right.y * sx + camUp.y * sy;
            float dirZ = look.z + right.z * sx + camUp.z * sy;
            float t = -eye.z / dirZ;
            return new MapPos(eye.x + dirX * t, eye.y + dirY * t, 0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Screen position (pixels from the top left of the view) of a world point.
     */
    @Override
    public MapPos worldToScreen(float worldX, float worldY, float worldZ) {
        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, getProjectionMatrix(), 0, getViewMatrix(), 0);
        float[] pos = new float[4];
        Matrix.multiplyMV(pos, 0, viewProjection, 0, new float[] { worldX, worldY, worldZ, 1 }, 0);
        return new MapPos((pos[0] / pos[3] + 1) / 2 * width, (1 - pos[1] / pos[3]) / 2 * height, pos[2] / pos[3]);
    }

    // Frames

    @Override
    public void beginFrame() {
    }

    /**
     * After each raster cull: uploads what the cull decoded, and culls again if there was any, so
     * the uploaded tiles are drawn.
     */
    @Override
    public void endFrame() {
        boolean uploaded = false;
        while (components.textureMemoryCache.uploadPending(gl) == 1) {
            uploaded = true;
        }
        if (uploaded) {
            rasterCullPool.execute(new RasterCullTask(false, components, texCoords));
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        lock.lock();
        this.width = width;
        this.height = height;
        lock.unlock();
        cameraChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void releaseResources() {
        touchHandler.onStopMapping();
        components.textureMemoryCache.clear();
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void setAnimating(boolean b) {
    }

    @Override
    public void enableGestures() {
    }

    @Override
    public void disableGestures() {
    }

    @Override
    public void setOverlayBitmap(Bitmap bitmap) {
    }

    @Override
    public void setCompassBitmap(Bitmap bitmap) {
    }

    @Override
    public void setLogoBitmap(Bitmap bitmap) {
    }

    // Touch side

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }

    /** Click at screen (x, y). */
    @Override
    public void click(float x, float y) {
        click(x, y, false);
    }

    /** Long click at screen (x, y). */
    @Override
    public void longClick(float x, float y) {
        click(x, y, true);
    }

    /**
     * Finds without GL what picking would find under the screen point, and tells the map listener:
     * the shown label of the picked element, else a visible element (markers and points before
     * lines and polygons), else the map.
     */
    private void click(float x, float y, boolean isLongClick) {
        MapListener mapListener = components.options.getMapListener();
        if (mapListener == null) {
            return;
        }
        VectorElement picked = pickedElement;
        if (picked != null && picked.getLabel() != null && picked.getActiveStyle() != null) {
            TextureInfo label = picked.getLabel().drawMarkerLabel();
            MapPos anchor = labelAnchor(picked);
            if (Math.abs(x - anchor.x) <= label.widthDiv2 && y <= anchor.y && y >= anchor.y - label.height) {
                mapListener.onLabelClickedInternal(picked, isLongClick);
                return;
            }
        }
        VectorElement element = elementAt(x, y);
        if (element == null) {
            clearPickedElement();
            mapListener.onMapClickedInternal(x, y, isLongClick);
            return;
        }
        if (element.getLabel() != null && mapListener.showLabelOnVectorElementClick(element, isLongClick)) {
            setPickedElement(element);
        }
        mapListener.onVectorElementClickedInternal(element, isLongClick);
    }

    private VectorElement elementAt(float x, float y) {
        components.layers.setReadLock(true);
        List<VectorLayer> layers = new ArrayList<VectorLayer>(components.layers.getVectorLayers());
        components.layers.setReadLock(false);
        float tolerance = components.options.getMarkerClickTolerance();
        MapPos ground = screenToMap(x, y, 0);
        VectorElement hit = null;
        float hitDistance = Float.MAX_VALUE;
        for (VectorLayer layer : layers) {
            List<VectorElement> elements = layer.getVisibleElements();
            if (!layer.isVisible() || elements == null) {
                continue;
            }
            for (VectorElement element : elements) {
                Style style = element.getActiveStyle();
                if (style == null) {
                    continue;
                }
                float[] box = billboard(element);
                if (box != null) {
                    float distance = (float) Math.hypot(x - box[0], y - box[1]);
                    if (Math.abs(x - box[0]) <= box[2] * tolerance && Math.abs(y - box[1]) <= box[3] * tolerance
                            && distance <= hitDistance) {
                        hit = element;
                        hitDistance = distance;
                    }
                } else if (hitDistance == Float.MAX_VALUE && covers(element, style, x, y, ground, tolerance)) {
                    hit = element;
                }
            }
        }
        return hit;
    }

    /**
     * Screen centre and half sizes of a marker's or point's billboard, or null for other elements.
     * Billboards keep their screen size: a size of 1 map unit is the camera distance, which is
     * height / (2 tan(fov / 2)) pixels.
     */
    private float[] billboard(VectorElement element) {
        Style style = element.getActiveStyle();
        ImmutableMapPos pos;
        TextureInfo texture;
        float anchorX = 0;
        float anchorY = 0;
        if (element instanceof Marker) {
            pos = ((Marker) element).getMapPos();
            texture = ((MarkerStyle) style).textureInfo;
            anchorX = ((MarkerStyle) style).anchorX;
            anchorY = ((MarkerStyle) style).anchorY;
        } else if (element instanceof Point) {
            pos = ((Point) element).getMapPos();
            texture = ((PointStyle) style).textureInfo;
        } else {
            return null;
        }
        float unit = height / (2 * Const.HALF_FOV_TAN_Y);
        float halfWidth = texture.widthDiv2 * unit;
        float halfHeight = texture.heightDiv2 * unit;
        MapPos screen = worldToScreen(pos.x, pos.y, 0);
        return new float[] { screen.x + anchorX * halfWidth, screen.y - anchorY * halfHeight, halfWidth, halfHeight };
    }

    /**
     * Whether a line (within its width) or an area lies under the screen point.
     */
    private boolean covers(VectorElement element, Style style, float x, float y, MapPos ground, float tolerance) {
        if (element instanceof Line) {
            float halfWidth = ((LineStyle) style).textureInfo.widthDiv2 * height / (2 * Const.HALF_FOV_TAN_Y);
            for (EdgeInfo edge : new ArrayList<EdgeInfo>(((Line) element).getEdgeInfo())) {
                if (edge.lineMapPos == null) {
                    continue;
                }
                ImmutableMapPos a = edge.pointMapPos;
                MapPos p = worldToScreen(a.x, a.y, 0);
                MapPos q = worldToScreen(2 * edge.lineMapPos.x - a.x, 2 * edge.lineMapPos.y - a.y, 0);
                float dx = q.x - p.x;
                float dy = q.y - p.y;
                float t = dx == 0 && dy == 0 ? 0 : Utils.toRange(((x - p.x) * dx + (y - p.y) * dy) / (dx * dx + dy * dy), 0, 1);
                if (Math.hypot(x - p.x - t * dx, y - p.y - t * dy) <= halfWidth * tolerance) {
                    return true;
                }
            }
            return false;
        }
        if (element instanceof Polygon) {
            FloatBuffer triangles = ((Polygon) element).getVertBuf();
            for (int i = 0; i + 8 < triangles.limit(); i += 9) {
                float d1 = side(ground, triangles.get(i), triangles.get(i + 1), triangles.get(i + 3), triangles.get(i + 4));
                float d2 = side(ground, triangles.get(i + 3), triangles.get(i + 4), triangles.get(i + 6), triangles.get(i + 7));
                float d3 = side(ground, triangles.get(i + 6), triangles.get(i + 7), triangles.get(i), triangles.get(i + 1));
                if ((d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0)) {
                    return true;
                }
            }
            return false;
        }
        return element.getEnvelope().contains(ground.x, ground.y);
    }

    private static float side(MapPos p, float ax, float ay, float bx, float by) {
        return (bx - ax) * (p.y - ay) - (by - ay) * (p.x - ax);
    }

    /**
     * Screen point where the picked element's label bubble stands: the top of a billboard, else
     * the element's label position.
     */
    private MapPos labelAnchor(VectorElement element) {
        float[] box = billboard(element);
        if (box != null) {
            return new MapPos(box[0], box[1] - box[3]);
        }
        ImmutableMapPos pos;
        if (element instanceof Line) {
            pos = ((Line) element).getLabelMapPos();
        } else if (element instanceof Polygon) {
            pos = ((Polygon) element).getLabelMapPos();
        } else {
            pos = new ImmutableMapPos((float) element.getEnvelope().centre().x, (float) element.getEnvelope().centre().y);
        }
        return worldToScreen(pos.x, pos.y, 0);
    }

    @Override
    public void setPickedElement(VectorElement element) {
        pickedElement = element;
    }

    @Override
    public void clearPickedElement() {
        pickedElement = null;
    }
}
