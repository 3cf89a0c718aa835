/*
 * Generic visible-element query: it reads the quadtree under the shared lock, sets each element's
 * style for the zoom outside the lock and passes the list to the layer.
 */
package com.renvinor.tasks;

import com.renvinor.geometry.VectorElement;
import com.renvinor.vectorlayers.VectorLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class VectorCalcVisibleTask<T extends VectorElement> implements Task {
	private final VectorLayer<T> vectorLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final Envelope envelope;
	private final int zoom;

	public VectorCalcVisibleTask(VectorLayer<T> vectorLayer,
			Quadtree quadtree, ReentrantLock modifyLock,
			Envelope envelope, int zoom) {
		super();
		this.vectorLayer = vectorLayer;
		this.quadtree = quadtree;
		this.modifyLock = modifyLock;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		List<T> newVisibleElements;

		modifyLock.lock();
		// Quadtree.query returns an untyped List, so the cast to List<T> is unchecked and relies
		// on the tree holding only T elements.
		newVisibleElements = (List<T>) quadtree.query(envelope);
		modifyLock.unlock();

		for (VectorElement element : newVisibleElements) {
			//calculate each vector style
			element.setActiveStyle(zoom);
		}

		vectorLayer.setVisibleElementsList(newVisibleElements);
	}
	
	@Override
	public boolean isCancelable() {
		return true;
	}
}
