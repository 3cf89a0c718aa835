/*
 * Creates named, non-daemon, minimum-priority threads for task pools.
 */
package com.renvinor.tasks2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskThreadFactory implements ThreadFactory
{
    private final ThreadGroup threadGroup;
    private final String namePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    /**
     * Static, so pool numbers rise across every factory, while threadCounter counts separately in
     * each one. For example, prefix "raster" on the second factory names its first thread
     * "raster-task-pool-2-thread-1".
     */
    private static final AtomicInteger poolCounter = new AtomicInteger(1);

    public TaskThreadFactory(final String prefix) {
        final SecurityManager securityManager = System.getSecurityManager();
        this.threadGroup = ((securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup());
        this.namePrefix = prefix + "-task-pool-" + poolCounter.getAndIncrement() + "-thread-";
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        // A stack size of 0 lets the JVM choose its default.
        final Thread t = new Thread(this.threadGroup, runnable, this.namePrefix + this.threadCounter.getAndIncrement(), 0L);
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.MIN_PRIORITY) {
            t.setPriority(Thread.MIN_PRIORITY);
        }
        return t;
    }
}
