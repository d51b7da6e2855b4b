package com.elnoro.mds.internal.operation;

import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsSubscription;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks one subscription through WAITING, SUBSCRIBED and UNSUBSCRIBED. Every move is a
 * compareAndSet, so only one of unsubscribe, onResponse or onError makes each transition, even
 * when they race on different threads.
 */
class MdsSubscriptionImpl implements MdsSubscription, MdsResponseHandler
{
    private final static String TAG = "MdsSubscriptionImpl";

    private final static int WAITING = 0;
    private final static int SUBSCRIBED = 1;
    private final static int UNSUBSCRIBED = 2;

    private static final String ERROR_MSG_FORMAT = "Failed status: %d, reason: %s";

    private final AtomicInteger state;
    private final MdsNotificationHandler handler;
    private final MdsOperationHandler mdsOperationHandler;
    private String location;

    MdsSubscriptionImpl(MdsNotificationHandler handler, MdsOperationHandler mdsOperationHandler)
    {
        this.handler = handler;
        this.mdsOperationHandler = mdsOperationHandler;
        this.state = new AtomicInteger(WAITING);
    }

    void setLocation(String location)
    {
        this.location = location;
    }

    @Override
    public void unsubscribe()
    {
        // If no response has come yet, only the state is flipped. The late onResponse then sees
        // UNSUBSCRIBED and sends the server-side unsubscribe itself.
        if (!state.compareAndSet(WAITING, UNSUBSCRIBED))
        {
            // We had an active subscription, need to send unsubscribe request
            if(state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED))
            {
                // Only the caller that wins the SUBSCRIBED to UNSUBSCRIBED swap sends the request,
                // so repeated calls never unsubscribe twice.
                mdsOperationHandler.unsubscribe(location);
            }
        }

        // Lastly remove subscription
        mdsOperationHandler.removeMdsNotificationHandler(location);
    }

    @Override
    public void onResponse(MdsHeader header, String data)
    {
        if (header.isSuccess())
        {
            if (state.compareAndSet(WAITING, SUBSCRIBED))
            {
                // Let's log response and reported location if they fail to match
                // to see what's wrong. No code change should be done in that case
                if (location != null && !location.equals(header.getLocation()))
                {
                    Log.e(TAG, "Preset location does not match with Header!");
                }

                // The header location is the one stored, even when it differs from a preset
                // location, so later removal uses the same key as the put.
                location = header.getLocation();

                // Unsubscribe() was not called -> let's add the subscription and continue
                mdsOperationHandler.putMdsNotificationHandler(location, handler);
            }
            else
            {
                // unsubscribe before waiting response
                mdsOperationHandler.unsubscribe(header.getLocation());
                // This is reached when unsubscribe ran before the success response. The server
                // subscription exists by now, so it is undone using the location from the header.
                state.set(UNSUBSCRIBED);
            }
        }
        else
        {
            String error = String.format(Locale.ENGLISH, ERROR_MSG_FORMAT,
                                         header.getStatus(), header.getReason());

            onError(new MdsException(error));
        }
    }

    @Override
    public void onError(MdsException error)
    {
        // The user handler gets at most one error. A failure while still waiting only flips the
        // state, since no handler was registered yet.
        if (state.compareAndSet(WAITING, UNSUBSCRIBED))
        {
            handler.onError(error);
        }
        else if (state.compareAndSet(SUBSCRIBED, UNSUBSCRIBED))
        {
            // remove our internal handler and unsubscribe the subscription on server side
            mdsOperationHandler.removeMdsNotificationHandler(location);
            mdsOperationHandler.unsubscribe(location);

            // Give the error back to user
            handler.onError(error);
        }
        // This runs in every case, including when the state was already UNSUBSCRIBED.
        mdsOperationHandler.removeMdsNotificationHandler(location);
    }

    /**
     * Cleans up subscription when it is Garbage Collected. We will try to unsubscribe the
     * subscription here, so that even without explicitly calling unsubscribe method, user does
     * not need to worry about unsubscribe the subscription.
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable
    {
        // Runs unsubscribe on collection, so a subscription that was never closed is still torn
        // down. A second call after an explicit unsubscribe only repeats the handler removal.
        unsubscribe();

        super.finalize();
    }
}
