/*
 * Queued operation that deletes a subscription location through the operation handler with an
 * empty contract, then completes as soon as the call returns.
 */
package com.elnoro.mds.internal.operation;

class MdsUnsubscribeOperation extends MdsOperation<Void>
{
    private final String location;

    MdsUnsubscribeOperation(String location, MdsOperationHandler mdsOperationHandler)
    {
        super(mdsOperationHandler);
        this.location = location;
    }

    @Override
    protected void protectedRun() throws Throwable
    {
        String uri = location;
        // Locations with or without the scheme prefix reach doDel as the same prefixed URI.
        if (!uri.startsWith(MdsOperationHandler.SCHEME_PREFIX))
        {
            uri = MdsOperationHandler.SCHEME_PREFIX + uri;
        }

        mdsOperationHandler.doDel(uri, MdsOperationHandler.EMPTY_CONTRACT, null);
        onCompleted();
    }
}
