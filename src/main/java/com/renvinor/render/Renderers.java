package com.renvinor.render;

import com.renvinor.components.Components;

/**
 * The renderers of a map.
 */
public class Renderers {

    /**
     * Holds the map renderer of one Components set.
     */
    public static class MapRenderers {
        private final MapRenderer mapRenderer;

        public MapRenderers(Components components) {
            mapRenderer = new StandInMapRenderer(components);
        }

        public MapRenderer getMapRenderer() {
            return mapRenderer;
        }
    }
}
