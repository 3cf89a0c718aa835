/*
 * Runs one spatial query for a vector layer and hands it the styled results.
 */
package com.renvinor.tasks2;

import com.renvinor.tasks.Task;
import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queries the quadtree for the envelope, sets the active style for zoom on every result, and
 * hands the list to the layer.
 */
public final class VectorQueryTask<T extends VectorElement> implements Task
{
    private final ReentrantLock lock;
    private final Quadtree quadtree;
    private final Envelope envelope;
    private final int zoom;
    private final VectorLayer<T> layer;

    public VectorQueryTask(final VectorLayer<T> layer, final Quadtree quadtree, final ReentrantLock lock, final Envelope envelope, final int zoom) {
        this.layer = layer;
        this.quadtree = quadtree;
        this.lock = lock;
        this.envelope = envelope;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        // Only the quadtree query runs under the supplied lock. Styling the results and handing
        // over the list happen after unlock, so other holders of the lock wait only for the query.
        this.lock.lock();
        final List<T> list = this.quadtree.query(this.envelope);
        this.lock.unlock();
        for (final VectorElement vectorElement : list) {
            vectorElement.setActiveStyle(this.zoom);
        }
        this.layer.setVisibleElementsList(list);
    }
}
