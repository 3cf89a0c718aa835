/*
 * Recomputes the visible texts for an envelope and diffs them against the current visible list, so
 * the layer gets both the new list and the texts that left the view. Each queried text also gets
 * its zoom style and bitmap.
 */
package com.renvinor.tasks;

import com.renvinor.geometry.Text;
import com.renvinor.vectorlayers.TextLayer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TextCalcVisibleTask implements Task {

	private final TextLayer textLayer;
	private final Quadtree quadtree;
	private final ReentrantLock modifyLock;
	private final List<Text> visibleElements;
	private final Envelope envelope;
	private final int zoom;

	public TextCalcVisibleTask(TextLayer textLayer, Quadtree quadtree,
			ReentrantLock modifyLock, List<Text> visibleElements,
			Envelope envelope, int zoom) {
		super();
		this.textLayer = textLayer;
		this.quadtree = quadtree;
		this.modifyLock = modifyLock;
		this.visibleElements = visibleElements;
		this.envelope = envelope;
		this.zoom = zoom;
	}

	@Override
	public void run() {
		List<Text> newVisibleElements;
		// Starts as every currently visible text; matched ones are removed below, so what remains
		// has left the view. For example, current {A, B} and new {B, C}: C is flagged visible, B
		// is removed, A is left to hide.
		Set<Text> elementsToHide = new HashSet<Text>(visibleElements);

		modifyLock.lock();
		newVisibleElements = quadtree.query(envelope);
		modifyLock.unlock();

		for (Text element : newVisibleElements) {
			if (!elementsToHide.contains(element)) {
				element.isNowVisible();
			} else {
				elementsToHide.remove(element);
			}
			//calculate each text style
			element.setActiveStyle(zoom);
			element.createBitmap();
		}

		textLayer.setVisibleElementsLists(newVisibleElements, elementsToHide);
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

}
