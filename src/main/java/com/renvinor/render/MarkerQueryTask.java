package com.renvinor.render;

import com.renvinor.tasks.Task;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.vectorlayers.MarkerLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task for querying visible markers from the given layer. The results, together with the dynamic markers, are handed to the layer as its
 * visible elements.
 */
public final class MarkerQueryTask implements Task {
    private final MarkerLayer markerLayer;
    private final Quadtree quadtree;
    private final Set<DynamicMarker> dynamicMarkers;
    private final ReentrantLock lock;
    private final Envelope envelope;
    private final int zoom;

    public MarkerQueryTask(MarkerLayer markerLayer, Quadtree quadtree, ReentrantLock lock, Set<DynamicMarker> dynamicMarkers, Envelope envelope, int zoom) {
        this.markerLayer = markerLayer;
        this.quadtree = quadtree;
        this.dynamicMarkers = dynamicMarkers;
        this.lock = lock;
        this.envelope = envelope;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        // Get top markers and update their styles
        lock.lock();
        // Both the index query and the merge of dynamic markers happen under the caller's lock, so
        // neither can change while being read.
        List<Marker> visibleMarkers = quadtree.query(envelope);
        // The dynamic markers are appended after the index results and are always included,
        // whatever the envelope.
        visibleMarkers.addAll(dynamicMarkers);
        lock.unlock();

        // Styles are set after unlocking, so other users of the lock are not blocked by this loop.
        for (Marker marker : visibleMarkers) {
            marker.setActiveStyle(zoom);
        }

        markerLayer.setVisibleElementsList(visibleMarkers);
    }
}
