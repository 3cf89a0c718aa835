package com.renvinor.vectorlayers;

import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.VectorCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract vector layer, an base for vector layers
 * 
 * @param <T>
 *            type of VectorElements of the layer
 */
public abstract class VectorLayer<T extends VectorElement> extends Layer {

    // Quadtree - for storing objects globally
    protected final Quadtree quadtree = new Quadtree();

    // Visible objects list
    protected List<T> visibleElementsList;
    /**
     * Guards the quadtree. It is also handed to the calc-visible tasks, so their queries do not
     * overlap add or remove.
     */
    protected final ReentrantLock modifyLock = new ReentrantLock();

    protected VectorLayer(Projection projection) {
        super(projection);
    }

    /**
     * adds a new VectorElement to the Layer
     * 
     * @param element
     */
    public void add(T element) {
        // Computed before insertion; the envelope used as the quadtree key comes from the element.
        element.calculateInternalPos(projection);
        modifyLock.lock();
        quadtree.insert(element.getEnvelope(), element);
        modifyLock.unlock();
        //We need to invalidate map to get the change visible
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRender();
        }
    }

    /**
     * removes an existing VectorElement element from the Layer
     * 
     * @param element
     */
    public void remove(T element) {
        modifyLock.lock();
        // JTS Quadtree.remove searches by envelope. If the element's envelope changed since add,
        // it may not be found.
        quadtree.remove(element.getEnvelope(), element);
        modifyLock.unlock();
        //We need to invalidate map to get the change visible
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRender();
        }
    }

    /**
     * Get the currently visible vector elements on the layer. This method may return null.
     * 
     * @return list of currently visible vector elements
     */
    public List<T> getVisibleElements() {
        // May be null, e.g. below a DB layer's minimum zoom.
        return visibleElementsList;
    }

    /**
     * *INTERNAL* Do not call!
     * 
     */
    public void setVisibleElementsList(List<T> list) {
        visibleElementsList = list;
    }

    /**
     * *INTERNAL* Calculates currently visible set of elements
     * 
     * @param envelope
     *            envelope of the visible area
     * @param zoom
     *            int current zoom level
     */
    public void calculateVisibleElements(final Envelope envelope, final int zoom) {
        // Create new task and run through engine pool
        VectorCalcVisibleTask<T> vectorCalcVisibleTask = new VectorCalcVisibleTask<T>(this, quadtree, modifyLock, envelope, zoom);
        // Requires the layer to be attached, since components is dereferenced.
        components.vectorTaskPool.execute(vectorCalcVisibleTask);

    }

    /**
     * *INTERNAL* Called when mapping is started
     */
    public void onStartMapping() {
        // Starts as an empty list so renderers see no elements rather than null.
        visibleElementsList = new LinkedList<T>();
    }

}
