/*
 * Starts a subscription by POSTing to the uri. The subscription's location is built from the uri
 * and the returned task id. That location is set on the subscription, and the notification handler
 * is stored under it so MdsPutOperation can route incoming notification data. The POST response
 * goes to the subscription, and to the optional listener when one was given. A failure status
 * reaches the listener as an MdsException, while the operation itself still completes.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;

import java.util.Locale;

class MdsSubscribeOperation extends MdsOperation<Void> implements MdsResponseHandler {

    private static final String FAILURE_MESSAGE = "Failed status: %d, reason: %s";
    private final String uri;
    private final String contract;
    private final boolean waitResponse;

    private final MdsSubscriptionImpl mdsSubscription;
    private final MdsNotificationHandler notificationHandler;
    private final MdsResponseListener responseListener;

    MdsSubscribeOperation(String uri,
                          String contract,
                          boolean waitResponse,
                          MdsSubscriptionImpl mdsSubscription,
                          MdsNotificationHandler notificationHandler,
                          MdsOperationHandler mdsOperationHandler,
                          MdsResponseListener responseListener) {
        super(mdsOperationHandler);
        this.uri = uri;
        this.contract = contract;
        this.waitResponse = waitResponse;
        this.mdsSubscription = mdsSubscription;
        this.notificationHandler = notificationHandler;
        this.responseListener = responseListener;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // Throws MdsException on a negative task id before any location or handler is stored.
        int taskId = mdsOperationHandler.doPost(uri, contract, this);
        String location = generateLocation(uri, taskId);
        mdsSubscription.setLocation(location);
        mdsOperationHandler.putMdsNotificationHandler(location, notificationHandler);
        if (!waitResponse) {
            onCompleted();
        }
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        // Completes the operation whatever the status, before the subscription and listener are
        // told. A failed subscribe is reported to them, not through the operation's own error
        // path.
        if (waitResponse) {
            onCompleted();
        }
        mdsSubscription.onResponse(header, data);
        if (responseListener != null) {
            if (header.isSuccess()) {
                // Both listener paths are posted to the response Handler, so the listener never
                // runs on the queue thread.
                mdsOperationHandler.getHandler().post(() -> responseListener.onSuccess(data, header));
            } else {
                String error = String.format(Locale.ENGLISH, FAILURE_MESSAGE, header.getStatus(), header.getReason());
                mdsOperationHandler.getHandler().post(() -> responseListener.onError(new MdsException(error, header.getStatus())));
            }
        }
    }

    @Override
    public void onError(MdsException exception) {
        mdsSubscription.onError(exception);
        super.onError(exception);
    }

    private String generateLocation(String uri, int taskId) {
        if (uri.startsWith(MdsOperationHandler.SCHEME_PREFIX)) {
            uri = uri.substring(MdsOperationHandler.SCHEME_PREFIX.length());
        }
        // Example: SCHEME_PREFIX + "Meas/Acc" with task id 7 gives "Meas/Acc/7". "Meas/Acc/" gives
        // the same result, because a trailing slash is not doubled.
        return (uri.endsWith("/") ? uri : uri + "/") + taskId;
    }
}
