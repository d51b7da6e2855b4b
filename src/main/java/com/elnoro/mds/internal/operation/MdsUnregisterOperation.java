/*
 * Queued operation that asks the operation handler to unregister a resource by its descriptor,
 * passing itself as the response handler, and marks itself completed as soon as that call returns;
 * errors go through the base operation's handling and responses are ignored.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

public class MdsUnregisterOperation extends MdsOperation<Void> implements MdsResponseHandler
{
    private final MdsResource resource;
    private final String descriptor;

    MdsUnregisterOperation(final String descriptor, MdsOperationHandler mdsOperationHandler, MdsResource resource)
    {
        super(mdsOperationHandler);
        this.descriptor = descriptor;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable
    {
        mdsOperationHandler.doUnregisterResource(descriptor, this);
        onCompleted();
    }

    @Override
    public void onError(MdsException error)
    {
        super.onError(error);
    }

    @Override
    public void onResponse(MdsHeader header, String data)
    {

    }
}
