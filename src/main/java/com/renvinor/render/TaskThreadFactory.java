package com.renvinor.render;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for background task pools.
 */
public final class TaskThreadFactory implements ThreadFactory {
    /**
     * The counter is static, so each factory gets its own pool number, giving names such as
     * "prefix-task-pool-1-thread-1".
     */
    private static final AtomicInteger poolCounter = new AtomicInteger(1);
    private final ThreadGroup threadGroup;
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String namePrefix;

    /**
     * Constructor. A prefix is given to distinguish the threads by name.
     * 
     * @param prefix
     *            prefix to be used for the threads created by this factory
     */
    public TaskThreadFactory(String prefix) {
        SecurityManager securityManager = System.getSecurityManager();
        threadGroup = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = prefix + "-task-pool-" + poolCounter.getAndIncrement() + "-thread-";
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        // A stack size of 0 uses the platform default.
        Thread resultThread = new Thread(threadGroup, runnable, namePrefix + threadCounter.getAndIncrement(), 0);
        if (resultThread.isDaemon()) {
            resultThread.setDaemon(false);
        }
        // Worker threads are forced to non-daemon and minimum priority, so they run below the
        // threads that create them.
        if (resultThread.getPriority() != Thread.MIN_PRIORITY) {
            resultThread.setPriority(Thread.MIN_PRIORITY);
        }
        return resultThread;
    }
}
