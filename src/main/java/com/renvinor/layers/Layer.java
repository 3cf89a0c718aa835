package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;

/**
 * Base of all map layers. Layers sets components when the layer is added to a map.
 */
public abstract class Layer {
    protected final Projection projection;
    protected Components components;
    private volatile boolean visible = true;

    protected Layer(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Called when mapping starts, or when the layer is added while mapping runs.
     */
    public void onStartMapping() {
    }
}
