/*
 * Routes REST-style requests, subscriptions and resource registrations to a native wrapper through
 * a work queue, and routes the wrapper's callbacks back to the matching listeners. Each public
 * method wraps its request in a queued operation. When the queue runs that operation, it calls one
 * of the package-private do* methods, which starts the native task and stores the operation's
 * response handler under the returned task id. The wrapper then calls back through the three
 * delegate methods at the bottom. Responses and notification data are queued on a separate
 * response queue, where operations find their handlers by task id or by subscription location.
 * Inbound requests to registered resources are answered synchronously, and a resource that throws
 * is unregistered.
 */
package com.elnoro.mds.internal.operation;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsHeader;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResource;
import com.elnoro.mds.MdsResponse;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.elnoro.mds.SDSInternalDelegate;
import com.elnoro.mds.SDSInternalWrapper;
import com.elnoro.mds.internal.workqueue.QueueOperation;
import com.elnoro.mds.internal.workqueue.WorkQueue;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MdsOperationHandler implements SDSInternalDelegate {

    private static final String TAG = MdsOperationHandler.class.getSimpleName();
    private static final String REGISTER_URI = "MDS/ServiceManager";
    static final String SCHEME_PREFIX = "selrozo://";
    static final String CONTRACT_FIELD_URI = "Uri";
    static final String EMPTY_CONTRACT = "";

    private final Handler responseHandler;
    private final SDSInternalWrapper sdsInternalWrapper;
    private final WorkQueue operationQueue;
    private final WorkQueue responseQueue;
    /**
     * Response handlers keyed by native task id. Every access locks this array. Each do* method
     * holds the lock from starting the task until the handler is stored, so getResponseHandler for
     * that id blocks until the handler is in place.
     */
    private final SparseArray<MdsResponseHandler> responseHandlers;
    /**
     * Notification handlers keyed by subscription location. MdsSubscribeOperation fills this map,
     * and MdsPutOperation reads it when notification data arrives.
     */
    private final Map<String, MdsNotificationHandler> notificationHandlers;
    /**
     * Registered resources keyed by their scheme-prefixed location. Inbound resource callbacks
     * look resources up here using the header Uri.
     */
    private final Map<String, MdsResource> resources;
    /**
     * Maps each caller-supplied source uri to the location returned at registration. Together with
     * resources, this lets a resource be found from either side.
     */
    private final Map<String, String> resourceLocations;
    /**
     * When true, every operation queued through addOperationToQueue gets operationTimeoutMs as its
     * timeout. REST and subscribe operations then complete on their response rather than right
     * after sending.
     */
    private final boolean blockingOperations;
    private final int operationTimeoutMs;

    public MdsOperationHandler(SDSInternalWrapper sdsInternalWrapper,
                               Handler responseHandler,
                               WorkQueue operationQueue,
                               WorkQueue responseQueue,
                               boolean blockingOperations,
                               int operationTimeoutMs) {
        this.sdsInternalWrapper = sdsInternalWrapper;
        this.responseHandler = responseHandler;
        this.operationQueue = operationQueue;
        this.responseQueue = responseQueue;
        this.blockingOperations = blockingOperations;
        this.operationTimeoutMs = operationTimeoutMs;
        this.responseHandlers = new SparseArray<>();
        this.notificationHandlers = Collections.synchronizedMap(new HashMap<>());
        this.resources = Collections.synchronizedMap(new HashMap<>());
        this.resourceLocations = Collections.synchronizedMap(new HashMap<>());
        // Makes this object the wrapper's callback target, so the wrapper's calls land in
        // SDSInternalCallback, MdsResourceCallback and WbResourceCallback below.
        this.sdsInternalWrapper.setDelegate(this);
    }

    // External operations
    public void get(String uri, String contract, MdsResponseListener responseListener) {
        // The REST methods only queue work. The native call happens later, when the queue runs the
        // MdsRestOperation and it calls doGet, doPut, doPost or doDel.
        addOperationToQueue(new MdsRestOperation(
                MdsRestOperation.OperationType.GET, uri, contract, responseListener, blockingOperations, this));
    }

    public void put(String uri, String contract, MdsResponseListener responseListener) {
        addOperationToQueue(new MdsRestOperation(
                MdsRestOperation.OperationType.PUT, uri, contract, responseListener, blockingOperations, this));
    }

    public void post(String uri, String contract, MdsResponseListener responseListener) {
        addOperationToQueue(new MdsRestOperation(
                MdsRestOperation.OperationType.POST, uri, contract, responseListener, blockingOperations, this));
    }

    public void delete(String uri, String contract, MdsResponseListener responseListener) {
        addOperationToQueue(new MdsRestOperation(MdsRestOperation.OperationType.DELETE,
                uri, contract, responseListener, blockingOperations, this));
    }

    public MdsSubscription subscribe(String uri,
                                     String contract,
                                     MdsNotificationListener notificationListener) {
        return subscribe(uri, contract, notificationListener, null);
    }

    public MdsSubscription subscribe(String uri,
                                     String contract,
                                     MdsNotificationListener notificationListener,
                                     MdsResponseListener responseListener) {
        // The same notification handler goes to both the subscription and the operation. Its
        // location is not known yet, because it depends on the task id that doPost returns when
        // the operation runs.
        MdsNotificationHandler mdsNotificationHandler = new MdsNotificationHandler(responseHandler, notificationListener);
        MdsSubscriptionImpl mdsSubscription = new MdsSubscriptionImpl(mdsNotificationHandler, this);
        MdsSubscribeOperation subscribeOperation = new MdsSubscribeOperation(
                uri, contract, blockingOperations, mdsSubscription, mdsNotificationHandler, this, responseListener);
        addOperationToQueue(subscribeOperation);
        // Returned before the subscribe operation has run, so the subscription's location is set
        // later by MdsSubscribeOperation.
        return mdsSubscription;
    }

    public void registerResource(String sourceUri, MdsResource resource) {
        addOperationToQueue(new MdsRegisterOperation(sourceUri, this, resource));
    }

    public void unregisterResource(String sourceUri) {
        // An unknown source uri makes this a silent no-op. The resource object is looked up now,
        // at queue time, while the native delete happens when the operation runs.
        String resourceLocation = resourceLocations.get(sourceUri);
        if (resourceLocation == null) {
            return;
        }

        addOperationToQueue(new MdsUnregisterOperation(sourceUri, this, getMdsResource(resourceLocation)));
    }

    public void unsubscribe(String location) {
        // Added straight to the queue instead of through addOperationToQueue, so no timeout is set
        // even in blocking mode.
        operationQueue.add(new MdsUnsubscribeOperation(location, this));
    }

    public void sendNotification(String absoluteUri, String contract, MdsResponseListener responseListener) {
        addOperationToQueue(new MdsNotificationOperation(absoluteUri, contract, responseListener, blockingOperations, this));
    }

    // Internal operations
    Handler getHandler() {
        return responseHandler;
    }

    /**
     * A negative task id throws MdsException before anything is stored. A null handler starts the
     * task with no one listening for its response.
     */
    void doGet(String uri, String contract, MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.get(uri, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doPut(String uri, String contract, MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.put(uri, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    /**
     * Unlike the other do* methods, this returns the task id, because MdsSubscribeOperation builds
     * the subscription location from it.
     */
    int doPost(String uri, String contract, MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.post(uri, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
            return taskId;
        }
    }

    void doDel(String uri, String contract, MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.del(uri, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doRegisterMdsResource(String contract, MdsResponseHandler responseHandler) {
        Log.i(TAG, "Registering a new MDS resource with contract: " + contract);
        synchronized (this.responseHandlers) {
            // Both kinds of registration post to the same scheme-prefixed service-manager uri.
            // Only the wrapper call and the contract, which carries the descriptor, differ.
            int taskId = this.sdsInternalWrapper.registerMdsResource(SCHEME_PREFIX + REGISTER_URI, contract);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    void doRegisterWbResource(String contract, MdsResponseHandler responseHandler) {
        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.registerWbResource(SCHEME_PREFIX + REGISTER_URI, contract);
            Log.i(TAG,"doRegisterWbResource taskid: " + taskId);
            validateTaskId(taskId);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    /**
     * Re-checks the location because it may have been removed between queueing and running. In
     * that case nothing is sent and the handler is never stored.
     */
    void doUnregisterResource(String sourceUri, MdsResponseHandler responseHandler) {
        String resourceLocation = resourceLocations.get(sourceUri);
        if (resourceLocation == null) {
            return;
        }

        synchronized (this.responseHandlers) {
            int taskId = this.sdsInternalWrapper.del(resourceLocation, EMPTY_CONTRACT);
            validateTaskId(taskId);
            // The resource leaves both maps as soon as the delete is issued, before the native
            // response arrives. Inbound calls for it after this point find no resource.
            removeMdsResource(sourceUri);
            if (responseHandler != null) {
                this.responseHandlers.put(taskId, responseHandler);
            }
        }
    }

    MdsResponseHandler getResponseHandler(int taskId) {
        synchronized (this.responseHandlers) {
            validateTaskId(taskId);
            return responseHandlers.get(taskId);
        }
    }

    /**
     * SparseArray.remove on an id that is not present changes nothing, so removing an id twice is
     * harmless.
     */
    void removeResponseHandler(int taskId) {
        synchronized (this.responseHandlers) {
            validateTaskId(taskId);
            responseHandlers.remove(taskId);
        }
    }

    void putMdsNotificationHandler(String location, MdsNotificationHandler handler) {
        this.notificationHandlers.put(location, handler);
    }

    MdsNotificationHandler getNotificationHandler(String location) {
        return this.notificationHandlers.get(location);
    }

    void removeMdsNotificationHandler(String location) {
        this.notificationHandlers.remove(location);
    }

    void addMdsResource(String sourceUri, String location, MdsResource resource) {
        Log.i(TAG,"Added new MDS resource with location: " + location);
        this.resources.put(location, resource);
        this.resourceLocations.put(sourceUri, location);
    }

    /**
     * For an unknown sourceUri, location is null. The HashMap behind the map accepts a null key,
     * so both removals are then no-ops.
     */
    void removeMdsResource(String sourceUri) {
        String location = this.resourceLocations.get(sourceUri);
        this.resources.remove(location);
        this.resourceLocations.remove(sourceUri);
    }

    /**
     * Reverse lookup from location to source uri by a linear scan over all registrations.
     * Iterating a synchronized map requires holding its lock by hand. Returns "" when nothing
     * matches, which callers treat as "not registered".
     */
    private String getDescriptorFromLocation(String location) {
        synchronized (resourceLocations) {
            for (Map.Entry<String, String> entry : resourceLocations.entrySet()) {
                if (location.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }

        return "";
    }

    MdsResource getMdsResource(String location) {
        return this.resources.get(location);
    }

    /**
     * The timeout is applied only in blocking mode. Otherwise the operation is queued with
     * whatever default the queue operation carries.
     */
    private void addOperationToQueue(QueueOperation<?> operation) {
        if (this.blockingOperations) {
            operation.setTimeout(this.operationTimeoutMs);
        }
        this.operationQueue.add(operation);
    }

    /**
     * The wrapper signals failure to start a task with a negative id. Zero is accepted as a valid
     * id.
     */
    private void validateTaskId(int taskId) {
        if (taskId < 0) {
            throw new MdsException("Invalid taskId: " + taskId);
        }
    }

    // Call types: 0 = POST, 1 = GET, 2 = PUT, 3 = DELETE, 4 = response
    @Override
    public void SDSInternalCallback(int taskId, int sdsCallType, String headerJson, byte[] data) {
        // Types 0, 1 and 3 are ignored here. Type 2 carries notification data for a subscription
        // and becomes an MdsPutOperation. Type 4 is the answer to an earlier task. Both are
        // queued, so this callback returns without running any listener code.
        Log.d(TAG, "SDSInternalCallback with call type: " + sdsCallType + " header: " + headerJson);
        switch (sdsCallType) {
            case 0:
            case 1:
            case 3:
                break;
            case 2:
                this.responseQueue.add(new MdsPutOperation(taskId, headerJson, data, this));
                break;
            case 4:
                this.responseQueue.add(new MdsResponseOperation(taskId, headerJson, data, this));
                break;
            default:
                Log.w(TAG, "SDSInternalCallback: Unhandled MdsCallType: " + sdsCallType);
                break;
        }
    }

    /**
     * Type 4 is a response to an earlier task and is queued. Any other type is an inbound request
     * to an MDS resource: it is answered synchronously and the resource's response JSON is
     * returned. "" is returned when the header fails to parse, when no resource matches the header
     * Uri, when the type is not 0 to 3, or when the resource throws.
     */
    @Override
    public String MdsResourceCallback(int taskId, int sdsCallType, String headerJson, byte[] data) {
        if (sdsCallType == 4) {
            this.responseQueue.add(new MdsResponseOperation(taskId, headerJson, data, this));
            return "";
        }

        MdsHeader mdsHeader;
        try {
            mdsHeader = MdsHeader.fromJsonString(headerJson);
        } catch (MdsException e) {
            Log.w(TAG, "Parsing of header for resource request failed", e);
            return "";
        }
        MdsResource mdsResource = null;
        try {
            String location = mdsHeader.getUri();
            mdsResource = getMdsResource(location);
            if (mdsResource != null) {
                // For MDS resources the whole body is the request contract, decoded as UTF-8.
                String contract = new String(data, Charset.forName("UTF-8"));
                MdsResponse mdsResponse = null;
                switch (sdsCallType) {
                    case 0:
                        mdsResponse = mdsResource.post(Uri.parse(location), contract);
                        break;
                    case 1:
                        mdsResponse = mdsResource.get(Uri.parse(location), contract);
                        break;
                    case 2:
                        mdsResponse = mdsResource.put(Uri.parse(location), contract);
                        break;
                    case 3:
                        mdsResponse = mdsResource.delete(Uri.parse(location), contract);
                        break;
                }

                return mdsResponse != null ? mdsResponse.toJsonString() : "";
            } else {
                Log.e(TAG,"Could not find resource for location: " + mdsHeader.getUri());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unhandled exception in MdsResource", t);
            // Any throwable from the resource is reported to it through onError, and the resource
            // is then unregistered. An exception thrown by onError itself is only logged, and
            // unregistration still goes ahead.
            if (mdsResource != null) {
                try {
                    mdsResource.onError(new MdsException("Unhandled exception", t));
                } catch (Throwable throwable) {
                    Log.e(TAG, "Unhandled exception in MdsResource", throwable);
                }

                String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                if (!descriptor.isEmpty()) {

                    // This only queues the unregister operation. The resource stays in the maps
                    // until the queue runs it.
                    unregisterResource(descriptor);
                }
            }
        }
        return "";
    }

    @Override
    public String WbResourceCallback(int taskId, int sdsCallType, String headerJson, byte[] data) {
        if (sdsCallType == 4) {
            this.responseQueue.add(new MdsResponseOperation(taskId, headerJson, data, this));
            return "";
        }

        MdsHeader mdsHeader;
        try {
            mdsHeader = MdsHeader.fromJsonString(headerJson);
        } catch (MdsException e) {
            Log.e(TAG, "Parsing of header for resource request failed", e);
            return "";
        }
        MdsResource mdsResource = null;
        String json = new String(data, Charset.forName("UTF-8"));
        WbResourceRequestBody request = WbResourceRequestBody.parse(sdsCallType, json);
        // A body that cannot be parsed is answered with "" and never reaches the resource.
        if (request == null) {
            Log.e(TAG, "Parsing of body for resource request failed");
            return "";
        }
        try {
            // An ERROR request is passed to the resource as an MdsException. The resource is then
            // unregistered, just as when it throws, and "" is returned.
            if (request.getRequestType() == WbResourceRequestBody.RequestType.ERROR) {
                mdsResource = getMdsResource(mdsHeader.getUri());
                if (mdsResource != null) {
                    mdsResource.onError(new MdsException(request.getError()));

                    String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                    if (!descriptor.isEmpty()) {
                        unregisterResource(descriptor);
                    }
                }
            } else {
                mdsResource = getMdsResource(mdsHeader.getUri());
                if (mdsResource != null) {
                    MdsResponse mdsResponse = null;
                    switch (request.getRequestType()) {
                        case GET:
                            mdsResponse = mdsResource.get(request.getRequestUri(), request.getContract());
                            break;
                        case PUT:
                            mdsResponse = mdsResource.put(request.getRequestUri(), request.getContract());
                            break;
                        case POST:
                            mdsResponse = mdsResource.post(request.getRequestUri(), request.getContract());
                            break;
                        case DEL:
                            mdsResponse = mdsResource.delete(request.getRequestUri(), request.getContract());
                            break;
                        case SUBSCRIBE:
                            mdsResponse = mdsResource.subscribe(request.getRequestUri(), request.getContract());
                            break;
                        case UNSUBSCRIBE:
                            mdsResponse = mdsResource.unsubscribe(request.getRequestUri(), request.getContract());
                            break;
                        case PUT_STREAM:
                            // Stream writes use the put overload that takes the data chunk, its
                            // offset and the total length, so the resource can assemble a transfer
                            // from several requests.
                            mdsResponse = mdsResource.put(request.getRequestUri(), request.getStreamData(), request.getStreamOffset(), request.getStreamTotalLength());
                            break;
                    }

                    // A request type with no case, or a resource that returns null, yields "".
                    return mdsResponse != null ? mdsResponse.toJsonString() : "";
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unhandled exception in MdsResource", t);
            if (mdsResource != null) {
                try {
                    mdsResource.onError(new MdsException("Unhandled exception", t));
                } catch (Throwable throwable) {
                    Log.e(TAG, "Unhandled exception in MdsResource", throwable);
                }

                String descriptor = getDescriptorFromLocation(mdsHeader.getUri());
                if (!descriptor.isEmpty()) {
                    unregisterResource(descriptor);
                }
            }
        }
        return "";
    }
}
