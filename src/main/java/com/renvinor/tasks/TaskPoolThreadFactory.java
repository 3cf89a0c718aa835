package com.renvinor.tasks;

import com.renvinor.render.TaskThreadFactory;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of the engine's task pools; see {@link TaskThreadFactory}.
 */
public final class TaskPoolThreadFactory implements ThreadFactory {
    private final ThreadFactory factory;

    public TaskPoolThreadFactory(String prefix) {
        factory = new TaskThreadFactory(prefix);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return factory.newThread(runnable);
    }
}
