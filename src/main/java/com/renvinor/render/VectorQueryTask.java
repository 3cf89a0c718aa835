package com.renvinor.render;

import com.renvinor.tasks.Task;
import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task for querying visible elements from a vector layer. The results are handed to the layer as its visible elements.
 * 
 * @param <T> type of elements in the layer
 */
public final class VectorQueryTask<T extends VectorElement> implements Task {
    private final VectorLayer<T> layer;
    private final Quadtree quadtree;
    private final ReentrantLock lock;
    private final Envelope envelope;
    private final int zoom;

    public VectorQueryTask(VectorLayer<T> layer, Quadtree quadtree, ReentrantLock lock, Envelope envelope, int zoom) {
        this.layer = layer;
        this.quadtree = quadtree;
        this.lock = lock;
        this.envelope = envelope;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        // Only the index query runs under the lock. Styles are set after it is released.
        lock.lock();
        List<T> elements = quadtree.query(envelope);
        lock.unlock();

        for (VectorElement element : elements) {
            element.setActiveStyle(zoom);
        }

        // The list from the query is handed to the layer as is; this task keeps no reference to it
        // afterwards.
        layer.setVisibleElementsList(elements);
    }
}
