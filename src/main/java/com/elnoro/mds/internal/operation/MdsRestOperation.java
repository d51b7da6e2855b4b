/*
 * Runs one GET, PUT, POST or DELETE request. When run, it starts the native call with itself as
 * the response handler. A successful response is passed to the listener's onSuccess on the
 * response Handler. A non-success status becomes an MdsException routed through onError.
 * waitResponse decides whether the operation completes right after sending or only on a successful
 * response.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResponseListener;

import java.util.Locale;

class MdsRestOperation extends MdsOperation<Void> implements MdsResponseHandler {

    private static final String FAILURE_MESSAGE = "Failed status: %d, reason: %s";

    enum OperationType {
        GET,
        PUT,
        POST,
        DELETE
    }

    private final OperationType type;
    private final String uri;
    private final String contract;
    private final MdsResponseListener listener;
    private final boolean waitResponse;

    MdsRestOperation(OperationType type,
                     String uri,
                     String contract,
                     MdsResponseListener listener,
                     boolean waitResponse,
                     MdsOperationHandler mdsOperationHandler) {
        super(mdsOperationHandler);
        this.type = type;
        this.uri = uri;
        this.contract = contract;
        this.listener = listener;
        this.waitResponse = waitResponse;

    }

    @Override
    protected void protectedRun() throws Throwable {
        switch (type) {
            case GET:
                mdsOperationHandler.doGet(uri, contract, this);
                break;
            case PUT:
                mdsOperationHandler.doPut(uri, contract, this);
                break;
            case POST:
                mdsOperationHandler.doPost(uri, contract, this);
                break;
            case DELETE:
                mdsOperationHandler.doDel(uri, contract, this);
                break;
        }
        // Without waiting, the operation completes right after sending, and the listener is still
        // called later when the response arrives.
        if (!waitResponse) {
            onCompleted();
        }
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        if (header.isSuccess()) {
            mdsOperationHandler.getHandler().post(() -> listener.onSuccess(data, header));
            if (waitResponse) {
                onCompleted();
            }
        } else {
            // Example: status 404 with reason "Not Found" gives "Failed status: 404, reason: Not
            // Found", and the status is also carried in the exception.
            String error = String.format(Locale.ENGLISH, FAILURE_MESSAGE, header.getStatus(), header.getReason());
            onError(new MdsException(error, header.getStatus()));
        }
    }

    @Override
    public void onError(MdsException error) {
        // The listener runs on the response Handler's thread, not the queue's, both here and on
        // success.
        mdsOperationHandler.getHandler().post(() -> listener.onError(error));
        super.onError(error);
    }
}
