/*
 * Wraps a GLSurfaceView around a Components bundle. setComponents must run before any other
 * method, because every other method reads the components or renderers field, and both start null.
 * Camera position calls convert between the base layer's projection and the renderer's internal
 * coordinates, while rotation, tilt, zoom and selection calls pass straight to the map renderer.
 * startMapping resets the texture memory cache and layer state and refreshes the camera;
 * stopMapping cancels raster tasks, releases renderer resources and closes the persistent cache.
 */
package com.renvinor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvinor.render.MapRenderer;
import com.renvinor.render.Renderers.MapRenderers;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;
import com.renvinor.components.Options;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;

public class MapView extends GLSurfaceView {
	private Components components;
	private MapRenderers renderers;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Components getComponents() {
		return components;
	}

	public void setComponents(Components components) {
		this.components = components;
		this.renderers = components.mapRenderers;
		setFocusable(true);

		// Requests 5-6-5 RGB with no alpha, a 24-bit depth buffer and no stencil; GLSurfaceView
		// needs the config chooser set before setRenderer, and it allows setRenderer only once, so
		// setComponents can run only once per view.
		setEGLConfigChooser(5, 6, 5, 0, 24, 0);
		setRenderer(renderers.getMapRenderer());
	}

	public void startMapping() {
		components.textureMemoryCache.clear();
		components.layers.onStartMapping();
		renderers.getMapRenderer().updateCamera();
	}

	public void stopMapping() {
		components.rasterTaskPool.cancelAll();
		renderers.getMapRenderer().releaseResources();
		components.persistentCache.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The map renderer handles every touch event, and its return value tells Android whether
		// the event was consumed.
		return renderers.getMapRenderer().onTouchEvent(event);
	}

	public Layers getLayers() {
		return components.layers;
	}

	public Options getOptions() {
		return components.options;
	}

	public Constraints getConstraints() {
		return components.constraints;
	}

	public MapPos getCameraPos() {
		MapRenderer mapRenderer = renderers.getMapRenderer();

		// The eye position is read between setLocked(true) and setLocked(false), then mapped from
		// internal coordinates to the base layer's projection.
		mapRenderer.setLocked(true);
		MapPos pos = mapRenderer.getEyePos();
		mapRenderer.setLocked(false);

		return components.layers.getBaseLayer().getProjection().fromInternal(pos.x, pos.y);
	}

	public MapPos getFocusPoint() {
		MapRenderer mapRenderer = renderers.getMapRenderer();

		mapRenderer.setLocked(true);
		MapPos pos = mapRenderer.getTargetPos();
		mapRenderer.setLocked(false);

		return components.layers.getBaseLayer().getProjection().fromInternal(pos.x, pos.y);
	}

	public void setFocusPoint(float x, float y) {
		ImmutableMapPos pos = components.layers.getBaseLayer().getProjection().toInternal(x, y);

		renderers.getMapRenderer().setFocusPoint(pos.x, pos.y);
	}

	public void setFocusPoint(ImmutableMapPos focusPoint) {
		setFocusPoint(focusPoint.x, focusPoint.y);
	}

	/**
	 * Overrides View.getRotation, so the standard View rotation property reports the map's
	 * rotation instead of the view's own.
	 */
	@Override
	public float getRotation() {
		return renderers.getMapRenderer().getRotation();
	}

	/**
	 * Overrides View.setRotation, so a View-level rotation call turns the map camera and leaves
	 * the view itself unrotated.
	 */
	@Override
	public void setRotation(float angle) {
		renderers.getMapRenderer().setRotation(angle);
	}

	public void rotate(float deltaAngle) {
		renderers.getMapRenderer().rotate(deltaAngle);
	}

	public float getTilt() {
		return renderers.getMapRenderer().getTilt();
	}

	public void setTilt(float angle) {
		renderers.getMapRenderer().setTilt(angle);
	}

	public void tilt(float deltaAngle) {
		renderers.getMapRenderer().tilt(deltaAngle);
	}

	public float getZoom() {
		return renderers.getMapRenderer().getZoom();
	}

	public void setZoom(float zoom) {
		renderers.getMapRenderer().setZoom(zoom);
	}

	public void zoom(float deltaZoom) {
		renderers.getMapRenderer().zoom(deltaZoom);
	}

	public void zoomIn() {
		renderers.getMapRenderer().zoom(1);
	}

	public void zoomOut() {
		renderers.getMapRenderer().zoom(-1);
	}

	public void selectVectorElement(VectorElement vectorElement) {
		renderers.getMapRenderer().setPickedElement(vectorElement);
	}

	public void deselectVectorElement() {
		renderers.getMapRenderer().clearPickedElement();
	}
}
