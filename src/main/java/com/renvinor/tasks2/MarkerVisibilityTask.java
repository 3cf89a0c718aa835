package com.renvinor.tasks2;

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
 * Task for the visibility of the markers/geometry elements into the dynamic and static layers.
 */
public final class MarkerVisibilityTask implements Task {

    private final MarkerLayer vectorLayer;
    private final Quadtree staticTree;
    private final ReentrantLock lock;
    private final Set<DynamicMarker> dynamicElements;
    private final Envelope visibleRect;
    private final int zoom;

    /**
     * Constructor.
     *
     * @param vectorLayer layer of the markers/geometries.
     * @param staticTree tree of the static elements.
     * @param lock lock used to manage quadtree.
     * @param dynamicElements dynamic elements.
     * @param visibleRect visible rectangle.
     * @param zoom zoom level that picks the markers' style.
     */
    public MarkerVisibilityTask(final MarkerLayer vectorLayer, final Quadtree staticTree, final ReentrantLock lock,
            final Set<DynamicMarker> dynamicElements, final Envelope visibleRect, final int zoom) {

        this.vectorLayer = vectorLayer;
        this.staticTree = staticTree;
        this.dynamicElements = dynamicElements;
        this.lock = lock;
        this.visibleRect = visibleRect;
        this.zoom = zoom;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {

        // The lock covers only the quadtree query and the copy of the dynamic set. Styling and the
        // layer update run without it, on this task's own list.
        this.lock.lock();
        // A quadtree query can return candidates whose envelopes merely might intersect
        // visibleRect.
        List<Marker> copyStaticList = this.staticTree.query(this.visibleRect);
        // Dynamic elements are always included, whatever visibleRect is.
        copyStaticList.addAll(this.dynamicElements);
        this.lock.unlock();

        for (Marker marker : copyStaticList) {
            // Every listed marker, static or dynamic, gets the same style.
            marker.setActiveStyle(this.zoom);
        }
        vectorLayer.setVisibleElementsList(copyStaticList);
    }

}
