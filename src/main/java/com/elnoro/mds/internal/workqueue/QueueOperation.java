/*
 * Base class for work run one at a time by a work queue, tracked through an atomic state. run
 * moves WAITING to RUNNING_BUSY and calls protectedRun. The operation then ends either right
 * there, if the subclass reported completion or an error during protectedRun, or later from an
 * asynchronous callback. The queue's semaphore is released once when the operation stops, or
 * straight away if run finds the operation no longer waiting. An optional timeout posts a cancel
 * on the main looper.
 */
package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class QueueOperation<T> implements Runnable
{
    /**
     * Zero means no timeout timer is posted.
     */
    private static final long DEFAULT_TIMEOUT_MS = 0;

    public final static int STATE_WAITING = 0;
    /**
     * BUSY means protectedRun is executing; RUNNING means it returned and a callback is still
     * awaited.
     */
    public final static int STATE_RUNNING_BUSY = 1;
    public final static int STATE_RUNNING = 2;
    /**
     * STOP_PENDING means completion or an error arrived while protectedRun was still executing.
     */
    public final static int STATE_STOP_PENDING = 3;
    public final static int STATE_FINISHED = 4;

    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();
    private AtomicInteger state = new AtomicInteger(STATE_WAITING);
    private long timeout = DEFAULT_TIMEOUT_MS;
    private Object tag;
    private Handler timeoutHandler;

    @Override
    public final void run()
    {
        // An operation cancelled before it ran is already FINISHED; releasing here keeps the queue
        // from blocking on it.
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY))
        {
            releaseQueue();
            return;
        }

        if (timeout > 0)
        {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    cancel(new TimeoutException("Queue operation timed out"));
                }
            }, timeout);
        }

        try
        {
            protectedRun();
        }
        catch (Throwable throwable)
        {
            // A thrown exception takes the same path as a reported error.
            onError(throwable);
        }

        // Still BUSY means no result yet, so wait in RUNNING for onCompleted or onError to stop
        // the operation. STOP_PENDING means the result came during protectedRun, so stop here; for
        // example, MdsUnsubscribeOperation completes inside protectedRun and is finished at this
        // point.
        if (state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING))
        {
           // For making the state transition to RUNNING, needed within protectedRun()
        }
        else if (state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED))
        {
            // Operation ends up as success or error even if this operation has been cancelled,
            // however if this operation is cancelled while it is running protected code (as a result
            // cancel() method which was called by different thread), then we end up in here
            onStop();
        }
    }

    public int getState()
    {
        return state.get();
    }

    public void cancel()
    {
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    public void cancel(Throwable throwable)
    {
        // Cancelling reuses onError's transitions; a still-waiting operation becomes FINISHED
        // without running.
        onError(throwable);
    }

    public long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public void setQueueBlockingSemaphore(Semaphore semaphore)
    {
        queueBlockingSemaphore.set(semaphore);
    }

    public void setTag(Object value)
    {
        tag = value;
    }

    public Object getTag()
    {
        return tag;
    }

    protected void protectedRun() throws Throwable
    {

    }

    protected void onCompleted(T result)
    {
        // Moves BUSY to STOP_PENDING so run does the stop, moves RUNNING to FINISHED and stops
        // now, or marks a waiting operation FINISHED; calls on an already finished operation do
        // nothing.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING))
        {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED))
            {
                // Operation was completed while it was waiting for the callback
                onStop();
            }
            else
            {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    protected void onCompleted()
    {
        onCompleted(null);
    }

    protected void onError(Throwable throwable)
    {
        // Same transitions as onCompleted; overrides must call super to keep the queue moving.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING))
        {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED))
            {
                // Operation was completed while it was waiting for the callback
                onStop();
            }
            else
            {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    /**
     * Also drops the pending timeout callback so a finished operation is not cancelled later.
     */
    protected void onStop()
    {
        releaseQueue();

        if (timeoutHandler != null)
        {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void releaseQueue()
    {
        // getAndSet(null) releases the semaphore at most once per assignment, even if this method
        // is reached more than once.
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null)
        {
            semaphore.release();
        }
    }
}
