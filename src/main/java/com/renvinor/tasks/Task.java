package com.renvinor.tasks;

/**
 * A task run by the engine's pools.
 */
public interface Task extends Runnable {

    /**
     * True when the task may be dropped before it runs.
     */
    default boolean isCancelable() {
        return true;
    }
}
