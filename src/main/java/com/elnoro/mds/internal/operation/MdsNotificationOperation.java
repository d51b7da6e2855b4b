package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsResponseListener;

/**
 * Sends a notification of an own resource: a PUT on its URI, whose result reaches the listener as
 * for any REST call.
 */
class MdsNotificationOperation extends MdsRestOperation {

    MdsNotificationOperation(String absoluteUri,
                             String contract,
                             MdsResponseListener listener,
                             boolean waitResponse,
                             MdsOperationHandler mdsOperationHandler) {
        super(OperationType.PUT, absoluteUri, contract, listener, waitResponse, mdsOperationHandler);
    }
}
