/*
 * Builds and owns the shared parts of one map: three caches, the in-flight tile set, two worker
 * pools and the objects built from this instance. Field initializers run in declaration order, so
 * each object from layers on receives a Components whose earlier fields are already set, while the
 * fields after it are still null during its constructor.
 */
package com.renvinor.components;

import com.renvinor.cache.ByteArrayCache;
import com.renvinor.cache.DiskBackedCache;
import com.renvinor.cache.RetrievingTiles;
import com.renvinor.cache.TextureCache;
import com.renvinor.layers.Layers;
import com.renvinor.render.Renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.TaskPoolThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The parts of one map, shared by the view, the renderer, the layers and the tasks. The caches
 * come first, because Options sizes them.
 */
public class Components {
    public final TextureCache textureMemoryCache = new TextureCache();
    public final ByteArrayCache compressedMemoryCache = new ByteArrayCache();
    public final DiskBackedCache persistentCache = new DiskBackedCache();
    public final RetrievingTiles retrievingTiles = new RetrievingTiles();

    public final CancelableThreadPoolExecutor rasterTaskPool = new CancelableThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new TaskPoolThreadFactory("Raster"));
    /**
     * One thread with an unbounded queue: vector tasks run one at a time in the order submitted,
     * and a submission is never refused for lack of room.
     */
    public final ExecutorService vectorTaskPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new TaskPoolThreadFactory("Vector"));

    public final Layers layers = new Layers(this);
    public final Options options = new Options(this);
    public final Constraints constraints = new Constraints(this);
    public final MapRenderers mapRenderers = new MapRenderers(this);
}
