package com.renvinor.render;

import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.style2.ModelRenderer;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders all NML model-related components of a layer.
 */
public final class NMLModelLayerRenderer {
    private NMLModelLayer layer;
    private Map<NMLModel, ModelRenderState> modelRenderStates;

    /**
     * Constructor.
     */
    NMLModelLayerRenderer(NMLModelLayer layer) {
        // The state map is keyed by model, so each model owns at most one GL renderer. All GL work
        // goes through the gl passed to each call.
        this.layer = layer;
        modelRenderStates = new HashMap<NMLModel, ModelRenderState>();
    }

    /**
     * Synchronizes visible model state with the renderer within a 50ms time budget. Adds new models and removes stale ones. Keeps
     * track of mip-map chain changes.
     * 
     * @param gl
     *            OpenGL ES context for loading and releasing OpenGL resources
     */
    public final void synchronize(final GL10 gl) {
        // Budget rule: no new GL model is loaded once 50 ms have passed. Remaining models get
        // loaded on later calls, and models already loaded are never dropped just for lack of
        // time.
        long startTime = System.currentTimeMillis();

        // Pick the list of visible models
        List<NMLModel> visibleElements = null;
        // A hidden layer yields an empty list, so every loaded model counts as stale and is
        // released below.
        if (layer.isVisible()) {
            visibleElements = layer.getVisibleElements();
        }
        if (visibleElements == null) {
            visibleElements = new ArrayList<NMLModel>();
        }

        // Create list of stale visible models and remove them
        Set<NMLModel> removeElements = new HashSet<NMLModel>(modelRenderStates.keySet());
        long curTime = System.currentTimeMillis();
        for (NMLModel model : visibleElements) {
            // hide models that have no active style
            if (model.getActiveStyle() == null) {
                continue;
            }
            removeElements.remove(model);
            // Past the budget the transform is not refreshed either; the model keeps drawing with
            // its previous transform.
            if (curTime - startTime <= 50) {
                ModelRenderState renderState = modelRenderStates.get(model);
                if (renderState == null) {
                    renderState = new ModelRenderState();
                    renderState.glModel = new ModelRenderer();
                    renderState.glModel.load(gl, model.getBaseModel());
                    // Starts with an empty map, so the first mip-chain pass below sees a
                    // difference and uploads every chain.
                    renderState.mipChains = new HashMap<String, NMLModel.MipChain>();
                    modelRenderStates.put(model, renderState);
                    curTime = System.currentTimeMillis();
                }

                renderState.transform = model.getWorldTransform();
            }
        }

        // Remove the stale models
        for (NMLModel model : removeElements) {
            ModelRenderState renderState = modelRenderStates.get(model);
            renderState.glModel.release(gl);
            modelRenderStates.remove(model);
        }

        // Update changed mip-map chains
        curTime = System.currentTimeMillis();
        for (NMLModel model : modelRenderStates.keySet()) {
            if (curTime - startTime > 50) {
                break;
            }

            ModelRenderState renderState = modelRenderStates.get(model);
            Map<String, NMLModel.MipChain> modelChains = model.getMipChainMap();
            // Compares by reference: only a new map object from the model triggers a check. Inside
            // it, only chains that changed by reference are re-uploaded.
            if (renderState.mipChains != modelChains) {
                for (String materialName : modelChains.keySet()) {
                    NMLModel.MipChain modelChain = modelChains.get(materialName);
                    if (renderState.mipChains.get(materialName) != modelChain) {
                        renderState.glModel.setMipChain(gl, materialName, modelChain.getTextures());
                    }
                }

                renderState.mipChains = modelChains;
                curTime = System.currentTimeMillis();
            }
        }

        long endTime = System.currentTimeMillis();
        if (endTime - startTime > 50) {
            Log.debug("NMLModelLayerRenderer: Synchronization timeout, " + (endTime - startTime) + "ms");
        }
    }

    /**
     * Removes all rendered models and the corresponding OpenGL resources.
     * 
     * @param gl
     *            OpenGL ES rendering context
     */
    public final void release(final GL10 gl) {
        for (ModelRenderState renderState : modelRenderStates.values()) {
            renderState.glModel.release(gl);
        }

        modelRenderStates.clear();
    }

    /**
     * Renders all visible models.
     * 
     * @param gl
     *            OpenGL ES rendering context
     */
    public final void draw(final GL10 gl) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Culling is turned back on after the loop, so later renderers see GL_CULL_FACE enabled.
        gl.glDisable(GL10.GL_CULL_FACE);

        for (ModelRenderState renderState : modelRenderStates.values()) {
            // Push and pop keep each model's transform from leaking into the next model or the
            // caller.
            gl.glPushMatrix();
            if (renderState.transform != null) {
                gl.glMultMatrixf(renderState.transform, 0);
            }
            renderState.glModel.draw(gl, true);
            gl.glPopMatrix();
        }

        // Reset OpenGL state
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public final void drawPicking(final GL10 gl, final PickingRenderer pickingRenderer) {
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glDisable(GL10.GL_CULL_FACE);

        // Pick indices are given out in iteration order, one per model, so this pass must run
        // after the picking buffer is cleared.
        for (NMLModel model : modelRenderStates.keySet()) {
            ModelRenderState renderState = modelRenderStates.get(model);
            gl.glPushMatrix();
            if (renderState.transform != null) {
                gl.glMultMatrixf(renderState.transform, 0);
            }
            pickingRenderer.encodePickColor(gl, model);
            renderState.glModel.draw(gl, false);
            gl.glPopMatrix();
        }

        // Reset OpenGL state
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Binds together a model's GL renderer, its transformation and its mip chains.
     */
    final class ModelRenderState {
        public ModelRenderer glModel;
        public float transform[];
        public Map<String, NMLModel.MipChain> mipChains;
    }
}
