package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.internal.workqueue.QueueOperation;

/**
 * Base of the MDS operations. Errors that reach the queue's onError(Throwable), such as a timeout,
 * a cancel or a throw in protectedRun, are handed to onError(MdsException), which subclasses
 * override to tell their listeners.
 */
abstract class MdsOperation<T> extends QueueOperation<T> {

    protected final MdsOperationHandler mdsOperationHandler;

    MdsOperation(MdsOperationHandler mdsOperationHandler) {
        this.mdsOperationHandler = mdsOperationHandler;
    }

    @Override
    protected void onError(Throwable throwable) {
        onError(MdsException.from(throwable));
    }

    public void onError(MdsException exception) {
        super.onError(exception);
    }
}
