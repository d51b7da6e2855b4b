package com.elnoro.mds.internal.workqueue;

import android.util.Log;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

/**
 * Runs operations one at a time on a dedicated thread. The next one starts only after the current
 * one releases the shared semaphore.
 */
public class WorkQueueImpl implements WorkQueue
{
    private static final String TAG = WorkQueueImpl.class.getSimpleName();

    private BlockingDeque<QueueOperation> queue = new LinkedBlockingDeque<>();
    /**
     * The semaphore starts with zero permits, so acquire blocks until the running operation
     * releases it.
     */
    private Semaphore semaphore = new Semaphore(0);
    private volatile boolean stopRequested;
    private final Thread worker;

    public WorkQueueImpl()
    {
        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Note that we do not use Looper and Handler like constructions, so that this will run indefinitely
                while (!stopRequested)
                {
                    try
                    {
                        QueueOperation operation = queue.take();  // Blocks until an operation is available

                        operation.setQueueBlockingSemaphore(semaphore);
                        runOperation(operation);

                        // Block processing of queue until either semaphore is released by operation onSucces/onFail method
                        // or user cancels queue related semaphore
                        semaphore.acquire();

                        // At this point it is safe to run next item of the queue
                    }
                    catch (InterruptedException ie)
                    {
                        Log.e(TAG, "Interrupted while processing work queue", ie);
                    }
                }
            }
        });
        worker.start();
    }

    @Override
    public void add(QueueOperation operation)
    {
        // The stopRequested check and the add are not atomic, so an add racing onDestroy can still
        // be queued but never run.
        if (!stopRequested)
        {
            queue.add(operation);
        }
        else
        {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
    }

    @Override
    public void addFirst(QueueOperation operation)
    {
        if (!stopRequested)
        {
            queue.addFirst(operation);
        }
        else
        {
            throw new IllegalStateException("Can not add operations, queue already destroyed");
        }
    }

    @Override
    public void cancel(Object tag)
    {
        if (tag == null)
        {
            return;
        }

        // Only operations still in the deque are cancelled. The running operation is not affected,
        // and cancelled ones are still taken and released at once by run().
        for (QueueOperation operation : queue)
        {
            if (tag.equals(operation.getTag()))
            {
                operation.cancel();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Releasing unblocks the worker if it is waiting on an operation; the interrupt wakes a
        // worker blocked in take(), and it then sees stopRequested and ends.
        semaphore.release();
        stopRequested = true;
        worker.interrupt();
    }

    protected void runOperation(QueueOperation operation)
    {
        operation.run();
    }
}
