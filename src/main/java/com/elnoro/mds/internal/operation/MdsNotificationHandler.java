package com.elnoro.mds.internal.operation;

import android.os.Handler;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;

/**
 * Hands a subscription's notifications and errors to its listener on the response handler's
 * thread.
 */
class MdsNotificationHandler {

    private final Handler handler;
    private final MdsNotificationListener listener;

    MdsNotificationHandler(Handler handler, MdsNotificationListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void onNotification(String data) {
        handler.post(() -> listener.onNotification(data));
    }

    void onError(MdsException error) {
        handler.post(() -> listener.onError(error));
    }
}
