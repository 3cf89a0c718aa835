/*
 * Keeps the map's layers in four groups and gives each layer the shared components. Changes edit
 * the lists under the write lock, then, outside it, attach the layer or ask the renderer for a new
 * frame. onStartMapping sets the mapping flag and starts every layer known then; attach starts
 * layers added later.
 */
package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The map's layers: one base layer, raster overlays, vector layers and marker layers. Readers take
 * the read lock with setReadLock; changes take the write lock.
 */
public class Layers {
    private final Components components;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set by onStartMapping and never cleared here; attach reads it to decide whether a new layer
     * starts at once.
     */
    private volatile boolean mapping;

    private Layer baseLayer;
    private final List<RasterLayer> rasterLayers = new ArrayList<RasterLayer>();
    private final List<VectorLayer> vectorLayers = new ArrayList<VectorLayer>();
    private final List<MarkerLayer> markerLayers = new ArrayList<MarkerLayer>();

    public Layers(Components components) {
        this.components = components;
    }

    public Layer getBaseLayer() {
        return baseLayer;
    }

    public void setBaseLayer(Layer layer) {
        lock.writeLock().lock();
        baseLayer = layer;
        lock.writeLock().unlock();
        attach(layer);
    }

    public void addLayer(Layer layer) {
        lock.writeLock().lock();
        // MarkerLayer is tested before VectorLayer, so a marker layer goes only into markerLayers;
        // a layer of any other type joins no list but is still attached.
        if (layer instanceof MarkerLayer) {
            markerLayers.add((MarkerLayer) layer);
        } else if (layer instanceof VectorLayer) {
            vectorLayers.add((VectorLayer) layer);
        } else if (layer instanceof RasterLayer) {
            rasterLayers.add((RasterLayer) layer);
        }
        lock.writeLock().unlock();
        attach(layer);
    }

    public void removeLayer(Layer layer) {
        lock.writeLock().lock();
        // The layer is removed from all three lists because its group is not looked up; the base
        // layer is not cleared here.
        markerLayers.remove(layer);
        vectorLayers.remove(layer);
        rasterLayers.remove(layer);
        lock.writeLock().unlock();
        components.mapRenderers.getMapRenderer().requestRender();
    }

    /**
     * Visible tiles come from these, base layer first.
     */
    public List<RasterLayer> getRasterLayers() {
        // Takes no lock itself; a caller wanting a consistent list holds the read lock through
        // setReadLock.
        List<RasterLayer> list = new ArrayList<RasterLayer>();
        if (baseLayer instanceof RasterLayer) {
            list.add((RasterLayer) baseLayer);
        }
        list.addAll(rasterLayers);
        return list;
    }

    /**
     * Vector layers, marker layers included.
     */
    public List<VectorLayer> getVectorLayers() {
        List<VectorLayer> list = new ArrayList<VectorLayer>(vectorLayers);
        list.addAll(markerLayers);
        return list;
    }

    /**
     * The live list of marker layers.
     */
    public List<MarkerLayer> getMarkerLayers() {
        // Returns the list itself, so changes through it bypass the lock.
        return markerLayers;
    }

    public void setReadLock(boolean locked) {
        if (locked) {
            lock.readLock().lock();
        } else {
            lock.readLock().unlock();
        }
    }

    public void onStartMapping() {
        mapping = true;
        // Layers are copied under the read lock and started after it is released, so no layer's
        // onStartMapping runs while the lock is held.
        List<Layer> all = new ArrayList<Layer>();
        lock.readLock().lock();
        if (baseLayer != null) {
            all.add(baseLayer);
        }
        all.addAll(rasterLayers);
        all.addAll(vectorLayers);
        all.addAll(markerLayers);
        lock.readLock().unlock();
        for (Layer layer : all) {
            layer.components = components;
            layer.onStartMapping();
        }
    }

    /**
     * Gives the layer the components; while mapping runs, also starts it and asks for a new frame.
     */
    private void attach(Layer layer) {
        // Components are set first because the layer's start may use them.
        layer.components = components;
        if (mapping) {
            layer.onStartMapping();
            components.mapRenderers.getMapRenderer().requestRender();
        }
    }
}
