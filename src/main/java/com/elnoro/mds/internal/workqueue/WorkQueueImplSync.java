package com.elnoro.mds.internal.workqueue;

/**
 * Runs each operation at once on the caller's thread. No semaphore is set, so releaseQueue has
 * nothing to release.
 */
public class WorkQueueImplSync implements WorkQueue
{
    @Override
    public void add(QueueOperation operation)
    {
        // Run directly on the calling thread
        operation.run();
    }

    @Override
    public void addFirst(QueueOperation operation)
    {
        // Run directly on the calling thread
        operation.run();
    }

    /**
     * Operations are already finished when add returns, so there is nothing left to cancel.
     */
    @Override
    public void cancel(Object tag)
    {
        // Not supported
    }

    @Override
    public void onDestroy()
    {
    }
}
