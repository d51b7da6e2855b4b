/*
 * Delivers the wrapper's answer to an earlier task, call type 4, to the response handler stored
 * for that task id, and then removes the handler. If no handler is stored, the operation just
 * completes. On error, the handler receives the failure as an MdsException and is removed as well.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;

class MdsResponseOperation extends MdsResponseOperationBase<Void> {

    MdsResponseOperation(int id,
                         String headerJson,
                         byte[] data,
                         MdsOperationHandler mdsOperationHandler) {
        super(id, headerJson, data, mdsOperationHandler);
    }

    @Override
    protected void protectedRun() throws Throwable {
        MdsResponseHandler responseHandler = mdsOperationHandler.getResponseHandler(taskId);
        if (responseHandler != null) {
            MdsHeader header = getMdsHeader();
            String data = getData();
            responseHandler.onResponse(header, data);
            // The handler is removed only after onResponse returns. A handler that throws
            // therefore stays stored until the onError path below removes it.
            mdsOperationHandler.removeResponseHandler(taskId);
        }
        onCompleted();
    }

    @Override
    protected void onError(Throwable error) {
        MdsResponseHandler responseHandler = mdsOperationHandler.getResponseHandler(taskId);
        if (responseHandler != null) {
            responseHandler.onError(MdsException.from(error));
            mdsOperationHandler.removeResponseHandler(taskId);
        }
        super.onError(error);
    }

    @Override
    protected void onCompleted(Void result) {
        // Removes the handler again on completion. Removing an id that is already gone leaves the
        // SparseArray unchanged.
        mdsOperationHandler.removeResponseHandler(taskId);
        super.onCompleted(result);
    }
}
