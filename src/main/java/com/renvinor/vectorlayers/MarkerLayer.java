/*
 * Splits markers by their type. add and remove send a DynamicMarker to a set guarded by the
 * inherited modifyLock, and hand every other marker to VectorLayer. The visibility pass runs on
 * the vector task pool as a MarkerCalcVisibleTask. That task receives the quadtree, the same lock
 * and the set, so it reads both stores under the same lock that add and remove use.
 */
package com.renvinor.vectorlayers;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.MarkerCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;

import java.util.HashSet;
import java.util.Set;

/**
 * Layer of markers. Static markers are kept in the quadtree; dynamic markers move, so their
 * envelopes go stale, and they are kept in a set beside it and are always visible.
 */
public class MarkerLayer extends VectorLayer<Marker> {

    protected final Set<DynamicMarker> dynamicMarkers = new HashSet<DynamicMarker>();

    public MarkerLayer(Projection projection) {
        super(projection);
    }

    @Override
    public void add(Marker element) {
        if (!(element instanceof DynamicMarker)) {
            super.add(element);
            return;
        }
        // The position is computed with the layer's projection before the marker goes into the
        // set, so any reader of the set sees it already placed.
        element.calculateInternalPos(projection);
        modifyLock.lock();
        dynamicMarkers.add((DynamicMarker) element);
        modifyLock.unlock();
        // components can be null here, and then no render is requested.
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRender();
        }
    }

    @Override
    public void remove(Marker element) {
        if (!(element instanceof DynamicMarker)) {
            super.remove(element);
            return;
        }
        modifyLock.lock();
        dynamicMarkers.remove(element);
        modifyLock.unlock();
        if (components != null) {
            components.mapRenderers.getMapRenderer().requestRender();
        }
    }

    @Override
    public void calculateVisibleElements(final Envelope envelope, final int zoom) {
        // Unlike add and remove, this does not check components for null, so it may only be called
        // once components has been set. The work runs asynchronously on the pool.
        components.vectorTaskPool.execute(new MarkerCalcVisibleTask(this, quadtree, modifyLock, dynamicMarkers,
                envelope, zoom));
    }
}
