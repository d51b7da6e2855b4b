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
        if (!uri.startsWith("selrozo://"))
        {
            uri = "selrozo://" + uri;
        }

        mdsOperationHandler.doDel(uri, "", null);
        onCompleted();
    }
}
