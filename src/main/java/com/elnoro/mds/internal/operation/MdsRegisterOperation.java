/*
 * Registers a resource with the native layer on the caller's behalf. A descriptor containing
 * ".wbr" goes through Wb registration with a MetadataPath contract; any other descriptor goes
 * through MDS registration with a Uri contract. This operation is also the response handler: the
 * response's Location, prefixed with the scheme, is recorded against the descriptor, and the
 * resource is told it is ready.
 */
package com.elnoro.mds.internal.operation;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsResource;

class MdsRegisterOperation extends MdsOperation<Void> implements MdsResponseHandler {

    private static final String MDS_RES_CONTRACT_FIELD = "Uri";
    private static final String WB_RES_CONTRACT_FIELD = "MetadataPath";
    private static final String WB_RES_EXTENSION = ".wbr";

    private final String descriptor;
    private final MdsResource resource;

    MdsRegisterOperation(String descriptor,
                         MdsOperationHandler mdsOperationHandler,
                         MdsResource resource) {
        super(mdsOperationHandler);
        this.descriptor = descriptor;
        this.resource = resource;
    }

    @Override
    protected void protectedRun() throws Throwable {
        // This is a substring test, so ".wbr" anywhere in the descriptor selects Wb registration,
        // not only at the end.
        if (this.descriptor.contains(WB_RES_EXTENSION)) {
            // Resource is a .wbr resource
            String contract = getRegisterContract(WB_RES_CONTRACT_FIELD);
            this.mdsOperationHandler.doRegisterWbResource(contract, this);
        } else {
            // Resource is a mds resource
            String contract = getRegisterContract(MDS_RES_CONTRACT_FIELD);
            this.mdsOperationHandler.doRegisterMdsResource(contract, this);
        }

        // Completes as soon as the request is sent. onResponse arrives later through a queued
        // MdsResponseOperation.
        onCompleted();
    }

    @Override
    public void onResponse(MdsHeader header, String data) {
        this.mdsOperationHandler.addMdsResource(
                this.descriptor,
                MdsOperationHandler.SCHEME_PREFIX + header.getLocation(),
                this.resource);
        this.resource.onResourceReady();
    }

    @Override
    public void onError(MdsException exception) {
        super.onError(exception);
        this.resource.onError(exception);
    }

    private String getRegisterContract(String contractField) {
        // Example: with the Uri field and descriptor "/Foo/Bar", this yields {"Uri":"/Foo/Bar"}.
        // The descriptor is inserted as it is, with no escaping.
        return "{\"" + contractField + "\":\"" + this.descriptor + "\"}";
    }
    
}
