/*
 * Text-label layer whose visibility is computed by a task on the shared vector pool.
 * setVisibleElementsLists stores the new visible list and a copy of the labels previously visible,
 * and getOldVisibleElements hands those over once and clears them.
 */
package com.renvinor.vectorlayers;

import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.TextCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class TextLayer extends VectorLayer<Text> {

    // previously visible labels
    private List<Text> oldVisibleElementsList;
    /**
     * Guards only the handoff of oldVisibleElementsList between setter and getter.
     */
    private final ReentrantLock readLock = new ReentrantLock();

    public TextLayer(Projection projection) {
        super(projection);
    }

    public List<Text> getOldVisibleElements() {
        this.readLock.lock();
        List<Text> oldVisibleElementsList = this.oldVisibleElementsList;
        // Take-and-clear, so a second call returns null until new labels are stored.
        this.oldVisibleElementsList = null;
        this.readLock.unlock();
        return oldVisibleElementsList;
    }

    public void setVisibleElementsLists(List<Text> newVisibleElementsList, Set<Text> oldVisibleElementsSet) {
        visibleElementsList = newVisibleElementsList;

        // copy old objects to another list
        this.readLock.lock();
        // The set is copied into a fresh list under the lock.
        oldVisibleElementsList = new LinkedList<Text>(oldVisibleElementsSet);
        this.readLock.unlock();
    }

    @Override
    public void calculateVisibleElements(final Envelope envelope, final int zoom) {
        components.vectorTaskPool.execute(new TextCalcVisibleTask(this, quadtree, modifyLock, visibleElementsList,
                envelope, zoom));
    }

    @Override
    public void onStartMapping() {
        super.onStartMapping();
        // Mapping starts with an empty old-label list, not null.
        oldVisibleElementsList = new LinkedList<Text>();
    }

}
