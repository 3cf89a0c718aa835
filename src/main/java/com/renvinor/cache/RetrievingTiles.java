/*
 * Tracks the tile ids in flight; every method locks this object, so threads may add, remove and
 * test ids at once, and adding an id twice changes nothing.
 */
package com.renvinor.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the tiles being fetched now.
 */
public class RetrievingTiles {
    private final Set<Long> tiles = new HashSet<Long>();

    public synchronized void add(long tileId) {
        tiles.add(tileId);
    }

    public synchronized void remove(long tileId) {
        tiles.remove(tileId);
    }

    public synchronized boolean contains(long tileId) {
        return tiles.contains(tileId);
    }
}
