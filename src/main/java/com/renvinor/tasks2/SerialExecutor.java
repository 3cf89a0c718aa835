package com.renvinor.tasks2;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serial executor for any kind of Tasks
 */
public final class SerialExecutor extends ThreadPoolExecutor {
    /**
     * Flag to indicate that pool is idle
     */
    private volatile boolean idle = true;
    /**
     * Pending tasks to execute
     */
    private final LinkedList<Runnable> pending = new LinkedList<Runnable>();

    /**
     * Constructor
     * @param corePoolSize
     *            Ignored, the pool always uses a single thread
     * @param maxThreads
     *            Ignored, the pool always uses a single thread
     * @param keepAliveTime
     *            The amount of time that a thread will be allowed to be idle
     *            before being reclaimed (a fixed pool size is in use, so this
     *            has no effect here)
     * @param unit
     *            Time unit of the keep-alive time
     * @param workQueue
     *            A task queue
     * @param threadFactory
     *            A thread factory
     */
    public SerialExecutor(final int corePoolSize, final int maxThreads, final long keepAliveTime, final TimeUnit unit,
            final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory) {
        // Forces a single worker thread and zero keep-alive whatever the arguments say; the
        // hand-off logic below relies on at most one task being inside the pool.
        super(1, 1,
                0L, unit, workQueue,
                threadFactory);
    }

    @Override
    public final void execute(final Runnable r) {
        // The idle flag and the pending list are only read or changed under this lock, so a task
        // can't be queued just as the worker goes idle.
        synchronized (pending) {
            if (idle) {
                idle = false;
                super.execute(r);
            } else {
                // Tasks wait here in arrival order; afterExecute hands them to the pool one at a
                // time.
                pending.add(r);
            }
        }
    }

    @Override
    public final void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        // If nothing is pending, mark the pool idle so the next execute runs directly. Otherwise
        // pass the oldest pending task straight to the pool, keeping execution serial and first-in
        // first-out.
        synchronized (pending) {
            if (pending.size() == 0) {
                idle = true;
            } else {
                super.execute(pending.getFirst());
                pending.removeFirst();
            }
        }
    }

    /**
     * Drops only tasks not yet handed to the pool; the running task is unaffected.
     */
    public final void clearPending() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
