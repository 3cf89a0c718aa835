/*
 * Recomputes which markers are visible in an envelope: it queries the quadtree, adds every dynamic
 * marker regardless of position, sets each marker's style for the zoom and hands the resulting
 * list to the layer.
 */
package com.renvinor.tasks;

import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.vectorlayers.MarkerLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MarkerCalcVisibleTask implements Task {
	private final MarkerLayer markerLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final Set<DynamicMarker> dynamicMarkers;
	private final Envelope envelope;
	private final int zoom;

	public MarkerCalcVisibleTask(MarkerLayer markerLayer, Quadtree quadtree,
			ReentrantLock modifyLock, Set<DynamicMarker> dynamicMarkers,
			Envelope envelope, int zoom) {
		this.markerLayer = markerLayer;
		this.quadtree = quadtree;
		this.dynamicMarkers = dynamicMarkers;
		this.modifyLock = modifyLock;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@Override
	public void run() {
		List<Marker> newVisibleElements;

		// The shared lock guards both the quadtree and the dynamic marker set while they are read
		// and merged; styling runs after unlocking, so it does not hold up writers.
		modifyLock.lock();
		newVisibleElements = quadtree.query(envelope);
		newVisibleElements.addAll(dynamicMarkers);
		modifyLock.unlock();

		for (Marker element : newVisibleElements) {
			//calculate each marker style
			element.setActiveStyle(zoom);
		}

		markerLayer.setVisibleElementsList(newVisibleElements);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
