/*
 * Delivers subscription notification data, received as wrapper call type 2, to the notification
 * handler stored for its location. The location is the header's Location, or the header's Uri when
 * Location is missing or empty. When no handler is stored for that location, an unsubscribe is
 * queued instead. On error, the handler is told, removed, and unsubscribed.
 */
package com.elnoro.mds.internal.operation;

import android.util.Log;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsPutOperation extends MdsResponseOperationBase<Void> {

    private static final String TAG = MdsPutOperation.class.getSimpleName();

    MdsPutOperation(int id,
                    String headerJson,
                    byte[] data,
                    MdsOperationHandler mdsOperationHandler) {
        super(id, headerJson, data, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        MdsHeader header = getMdsHeader();
        String location = header.getLocation();
        if (location == null || location.isEmpty()) {
            location = header.getUri();
        }
        MdsNotificationHandler notificationHandler = mdsOperationHandler.getNotificationHandler(location);
        if (notificationHandler != null) {
            // The body is passed as UTF-8 text, or "" when the callback had no data.
            notificationHandler.onNotification(getData());
        } else {
            // No handler for this location, so drop the subscription
            mdsOperationHandler.unsubscribe(location);
        }
        onCompleted();
    }

    @Override
    protected void onError(Throwable error) {
        // Re-parses the header because it is not kept between calls, and the error may itself come
        // from a bad header. A parse failure here is only logged, so super.onError still runs.
        try {
            MdsHeader header = getMdsHeader();
            String location = header.getLocation();
            if (location == null || location.isEmpty()) {
                location = header.getUri();
            }
            MdsNotificationHandler notificationHandler = mdsOperationHandler.getNotificationHandler(location);
            if (notificationHandler != null) {
                notificationHandler.onError(MdsException.from(error));
            }
            // Removal and unsubscribe happen whether or not a handler was found.
            mdsOperationHandler.removeMdsNotificationHandler(location);
            mdsOperationHandler.unsubscribe(location);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse header of MdsPutOperation", e);
        }
        super.onError(error);
    }
}
