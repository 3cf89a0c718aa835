package com.renvinor.tasks;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link ThreadPoolExecutor} where not processed tasks can be cancelled before they are actually executed.
 * Only one command is handed to the pool at a time; further commands are kept in a pending list and
 * the first pending command is submitted after the running one has finished.
 */
public class CancelableThreadPoolExecutor extends ThreadPoolExecutor{

    /**
     * True when no command has been handed to the pool. Its value decides whether execute submits
     * directly or queues.
     */
    private volatile boolean idle = true;
    private final LinkedList<Runnable> pendingCommands = new LinkedList<>();

    public CancelableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void execute(Runnable command) {
        // The first command goes straight to the pool. While one is running, later commands wait
        // in pendingCommands in arrival order.
        // The check is made under the lock, so a command can't be queued just as afterExecute
        // finds the list empty and sets idle.
        synchronized (pendingCommands) {
            if(idle){
                idle = false;
                super.execute(command);
            } else {
                pendingCommands.add(command);
            }
        }
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        synchronized (pendingCommands) {
            if (pendingCommands.size() == 0) {
                idle = true;
            } else {
                // Runs on the worker thread that just finished. The next command is submitted
                // while the lock is held, so cancelAll cannot clear it between the read and the
                // removal.
                super.execute(pendingCommands.getFirst());
                pendingCommands.removeFirst();
            }
        }
    }

    /**
     * All unexecuted commands are cancelled.
     * Warning: This method does not return unfinished {@link Runnable}s like {@link ThreadPoolExecutor#shutdownNow()}
     */
    public void cancelAll(){
        synchronized (pendingCommands) {
            // Only waiting commands are dropped. A command already handed to the pool keeps
            // running, and its afterExecute then finds the list empty and sets idle.
            pendingCommands.clear();
        }
    }
}
