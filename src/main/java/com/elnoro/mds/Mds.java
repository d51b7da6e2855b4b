package com.elnoro.mds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnoro.mds.internal.connectivity.BleManager;
import com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices;
import com.elnoro.mds.internal.operation.MdsOperationHandler;
import com.elnoro.mds.internal.workqueue.WorkQueueImpl;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through Builder.build, which caches a single process-wide instance. The listener maps
 * are plain HashMaps, so connect, disconnect and the BLE callbacks are assumed to run without
 * concurrent access.
 */
public final class Mds {
    public static final String URI_CONNECTEDDEVICES = "selrozo://MDS/ConnectedDevices";
    public static final String URI_EVENTLISTENER = "selrozo://MDS/EventListener";

    private static class Config {
        final boolean validateJson;
        final Logger.LogLevel logLevel;

        Config(boolean validateJson, Logger.LogLevel logLevel) {
            this.validateJson = validateJson;
            this.logLevel = logLevel;
        }
    }

    private static final String LOG_TAG = Mds.class.getSimpleName();
    private static final String INVALID_JSON_EXCEPTION_MESSAGE = "Contract not valid JSON '%s'";

    private final MdsOperationHandler mdsOperationHandler;
    private final Config config;
    private final Context context;

    /**
     * This listener and subscription are created once by ensureMdsConnectionSubscription, then
     * reused for every device.
     */
    private MdsNotificationListener mdsConnectionListener;
    private MdsSubscription mdsConnectionSubscription;

    //NOTE: Storing ongoing connections as component state is a bad approach.
    // Activity/application restart (eg. because of an Exception!) will result state loss and thus
    // leaked BLE connections.
    private HashMap<String, MdsConnectionListener> macToConnListenerMap = new HashMap<>();
    private HashMap<String, BleManager.IBleConnectionMonitor> macToBleConnMonitorMap = new HashMap<>();
    private HashMap<String, Boolean> macToDisconnectCalled = new HashMap<>();

    /**
     * Sets the configuration parameters and the {@link Handler} for MDS responses
     *
     * @param mdsOperationHandler MdsOperationHandler -instance
     * @param config              Configuration parameters
     */
    @SuppressWarnings("CodeBlock2Expr")
    private Mds(MdsOperationHandler mdsOperationHandler, Config config, Context context) {
        // config may be null from the constructor's point of view. However, validateJson
        // dereferences it, so it must be non-null before any request.
        this.mdsOperationHandler = mdsOperationHandler;
        this.config = config;
        this.context = context;

        // Set logging level in Komposti
        if (config != null && config.logLevel != null)
            Logger.setLogLevel(config.logLevel);

        // If RxJava default error handler is not set, set it.
        if (RxJavaPlugins.getErrorHandler() == null)
            RxJavaPlugins.setErrorHandler((e) -> {
                // The handler is installed only when none exists, so an application-wide RxJava
                // handler set earlier is kept.
                Log.e(LOG_TAG, "Default error handler: ", e);
            });
    }

    /**
     * Create a BLE connection to a Elnoro sensor
     * After creating the BLE connection this method creates a MDS connection to the sensor: {@link #subscribe}.
     *
     * @param deviceAddress A Elnoro BLE serial
     * @param callback      Callback listener
     */
    public void connect(String deviceAddress, final MdsConnectionListener callback) {
        // The connection-event subscription must exist before the BLE link comes up. Otherwise the
        // MDS "POST" notification for this device could arrive with no listener and the completion
        // callback would be lost.
        Log.i(LOG_TAG, "Connecting to BLE device: " + deviceAddress);
        Log.i(LOG_TAG, callback == null ? "MdsConnectionListener null" : "MdsConnectionListener exists");

        // Ensure MDS connection subscription is exists, and related listener in place.
        ensureMdsConnectionSubscription();

        BleManager.IBleConnectionMonitor bleConnMonitor;
        bleConnMonitor = new BleManager.IBleConnectionMonitor() {
            // The listener is stored only once the BLE link is up. The connection notification
            // handler requires this entry before it reports onConnectionComplete.
            @Override
            public void onConnect(RxBleDevice bleDevice) {
                // Store callback, which should be invoked when mds connection has been created
                macToConnListenerMap.put(bleDevice.getMacAddress(), callback);

                if (callback != null)
                    callback.onConnect(bleDevice.getMacAddress());
            }

            @Override
            public void onConnectError(String macAddress, Throwable t) {
                macToConnListenerMap.remove(macAddress);

                if (callback != null)
                    callback.onError(new MdsException(t));
            }

            // The listener entry is dropped only when disconnect() was called for this address. On
            // a link loss it stays, so a reconnect still reaches the same callback.
            @Override
            public void onDisconnect(String macAddress) {
                if (macToDisconnectCalled.containsKey(macAddress)) { //disconnect from app
                    // Remove the listener from map
                    macToConnListenerMap.remove(macAddress);
                    macToDisconnectCalled.remove(macAddress);
                }

                if (callback != null)
                    callback.onDisconnect(macAddress);
            }

        };

        // The old monitor for this address is removed first, so a repeated connect does not leave
        // two monitors firing callbacks for the same device.
        removeConnectionMonitorForDevice(deviceAddress);
        macToBleConnMonitorMap.put(deviceAddress, bleConnMonitor);
        BleManager.INSTANCE.addBleConnectionMonitorListener(bleConnMonitor);

        BleManager.INSTANCE.connect(deviceAddress, context);
    }

    private void ensureMdsConnectionSubscription() {
        if (mdsConnectionListener == null) {
            mdsConnectionListener = new MdsNotificationListener() {
                @Override
                public void onNotification(String data) {
                    Log.d(LOG_TAG, "mdsConnectionListener onNotification: " + data);

                    try {
                        JSONObject json = new JSONObject(data);

                        // Method "POST" means an MDS connection was created, and "DEL" means it
                        // was removed. Any other method falls through with no action.
                        boolean connected = "POST".equals(json.getString("Method"));
                        boolean disconnected = "DEL".equals(json.getString("Method"));
                        int status = json.getJSONObject("Response").getInt("Status");
                        JSONObject body = json.getJSONObject("Body");
                        String serial = body.getString("Serial");

                        Log.v(LOG_TAG, " - connected: " + connected);
                        Log.v(LOG_TAG, " - disconnected: " + disconnected);
                        Log.v(LOG_TAG, " - status: " + status);
                        Log.v(LOG_TAG, " - serial: " + serial);

                        if (connected) {
                            JSONObject deviceInfo = body.getJSONObject("DeviceInfo");
                            JSONArray addressInfos = null;
                            JSONObject bleAddressInfo = null;

                            // A missing or malformed addressInfo is swallowed here. It is then
                            // reported below as "No ble connection".
                            try {
                                addressInfos = deviceInfo.getJSONArray("addressInfo");
                                for (int i = 0; i < addressInfos.length(); i++) {
                                    JSONObject ai = addressInfos.getJSONObject(i);
                                    if ("BLE".equalsIgnoreCase(ai.getString("name"))) {
                                        bleAddressInfo = ai;
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            if (bleAddressInfo == null) {
                                Log.e(LOG_TAG, "No ble connection");
                                return;
                            }
                            // There can be multiple address infos, we need to match the one that connects back to the BleDevice.
                            String bleMacAddress = bleAddressInfo.getString("address").replace('-', ':');

                            Log.v(LOG_TAG, " - bleMacAddress: " + bleMacAddress);

                            // Get device indexed by the MAC address
                            RxBleDevice bleDevice = ElnoroConnectedDevices.getConnectedRxDevice(bleMacAddress);
                            // Notifications for devices not connected through this instance are
                            // ignored, which includes devices whose connect failed.
                            if (bleDevice == null || !macToConnListenerMap.containsKey(bleMacAddress)) {
                                Log.e(LOG_TAG, "BleDevice not among connected devices: " + bleMacAddress);
                                //TODO: throw error
                                return;
                            }


                            MdsConnectionListener connectionListener = macToConnListenerMap.get(bleDevice.getMacAddress());

                            if (connectionListener != null)
                                connectionListener.onConnectionComplete(bleDevice.getMacAddress(), serial);
                        } else if (disconnected) {
                            // TODO: Handle MDS disconnected notification
                            Log.i(LOG_TAG, "MDS connection has beed deleted for device: " + serial);
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing connection notification: ", e);
                    }
                }

                @Override
                public void onError(MdsException error) {
                    Log.e(LOG_TAG, "mdsConnectionListener onError: " + error);
                }
            };

            // Subscribes to the connected-devices resource through the event listener, so every
            // MDS connect and disconnect arrives as a notification.
            mdsConnectionSubscription = subscribe(URI_EVENTLISTENER, "{\"Uri\":\"" + URI_CONNECTEDDEVICES + "\"}", mdsConnectionListener);
        }
    }

    /**
     * Disconnect from a Elnoro sensor
     *
     * @param deviceAddress A Elnoro BLE serial
     */
    public void disconnect(String deviceAddress) {
        Log.i(LOG_TAG, "Disconnect BLE device: " + deviceAddress);

        // Flag that tells this disconnect was called by the user, not the service
        macToDisconnectCalled.put(deviceAddress, true);
        BleManager.INSTANCE.disconnect(deviceAddress);

        // The monitor is removed right after the disconnect request, so a later asynchronous
        // onDisconnect may not reach this device's callback.
        removeConnectionMonitorForDevice(deviceAddress);
    }

    /**
     * Execute an asynchronous "GET"-command against a Elnoro Sensor
     *
     * @param uri          The URI of the sensor-data-resource
     * @param contractJson The data for the GET-request
     * @param callback     The callback for the response
     */
    public void get(String uri, String contractJson, MdsResponseListener callback) {
        // The contract is masked in the log for resources listed in Logger.shouldHide. Validation
        // below may throw MdsException before the request is queued.
        Log.d(LOG_TAG, String.format(Locale.getDefault(), "Mds get() uri: %s contract: %s", uri,Logger.shouldHide(uri) ? "***" : contractJson));
        this.validateJson(contractJson);
        this.mdsOperationHandler.get(uri, contractJson, callback);
    }

    /**
     * Execute an asynchronous "PUT"-command against a Elnoro Sensor
     *
     * @param uri          The URI of the sensor-data-resource
     * @param contractJson The data for the PUT-request
     * @param callback     The callback for the response
     */
    public void put(String uri, String contractJson, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(),"Mds put() uri: %s contract: %s", uri,Logger.shouldHide(uri) ? "***" : contractJson));
        this.validateJson(contractJson);
        this.mdsOperationHandler.put(uri, contractJson, callback);
    }

    /**
     * Execute an asynchronous "POST"-command against a Elnoro Sensor
     *
     * @param uri          The URI of the sensor-data-resource
     * @param contractJson The data for the POST-request
     * @param callback     The callback for the response
     */
    public void post(String uri, String contractJson, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(),"Mds post() uri: %s contract: %s", uri,Logger.shouldHide(uri) ? "***" : contractJson));
        this.validateJson(contractJson);
        this.mdsOperationHandler.post(uri, contractJson, callback);
    }

    /**
     * Execute an asynchronous "DELETE"-command against a Elnoro Sensor
     *
     * @param uri          The URI of the sensor-data-resource
     * @param contractJson The data for the DELETE-request
     * @param callback     The callback for the response
     */
    public void delete(String uri, String contractJson, MdsResponseListener callback) {
        Log.d(LOG_TAG, String.format(Locale.getDefault(),"Mds delete() uri: %s contract: %s", uri,Logger.shouldHide(uri) ? "***" : contractJson));
        this.validateJson(contractJson);
        this.mdsOperationHandler.delete(uri, contractJson, callback);
    }

    /**
     * Subscribe to a Elnoro sensor resource
     *
     * @param uri          The URI of the sensor-data-resource
     * @param contractJson The data for the SUBSCRIBE-request
     * @param callback     The callback where the data from the sensor will be received
     * @return A {@link MdsSubscription} instance, which can be used to unsubscribe
     */
    public MdsSubscription subscribe(String uri, String contractJson, MdsNotificationListener callback) {
        // Subscriptions are not logged, unlike get, put, post and delete.
        this.validateJson(contractJson);
        return this.mdsOperationHandler.subscribe(uri, contractJson, callback);
    }

    /**
     * Subscribe to a Elnoro sensor resource. Also get the result of the SUBSCRIBE call.
     *
     * @param uri The URI of the sensor-data-resource
     * @param contractJson The data for the SUBSCRIBE-request
     * @param callback The callback where the data from the sensor will be received
     * @param responseListener The listener which will receive the {@code SUBSCRIBE} result
     * @return A {@link MdsSubscription} instance, which can be used to unsubscribe
     */
    public MdsSubscription subscribe(String uri, String contractJson, MdsNotificationListener callback, MdsResponseListener responseListener) {
        this.validateJson(contractJson);
        return this.mdsOperationHandler.subscribe(uri, contractJson, callback, responseListener);
    }

    /**
     * Add your own resource for the MdsOperationHandler
     *
     * @param path     The path of the resource
     * @param resource The custom resource (see {@link MdsResource} )
     */
    public void registerResource(String path, MdsResource resource) {
        this.mdsOperationHandler.registerResource(path, resource);
    }

    /**
     * Remove your own resource for the MdsOperationHandler
     *
     * @param path The path of the resource
     */
    public void unregisterResource(String path) {
        this.mdsOperationHandler.unregisterResource(path);
    }

    /**
     * Send a notification to all subscribed clients for the URI
     *
     * @param uri            The notification URI
     * @param result         The notification data
     * @param responseListener The listener which will receive the response after notification is sent
     */
    public void sendNotification(String uri, String result, MdsResponseListener responseListener) {
        this.mdsOperationHandler.sendNotification(uri, result, responseListener);
    }

    private void validateJson(String json) {
        // Null and empty contracts always pass. Any other string must parse as a JSON object or
        // array when validation is on.
        if (this.config.validateJson && !this.isJSONValid(json))
            throw new MdsException(String.format(Locale.ENGLISH, INVALID_JSON_EXCEPTION_MESSAGE, json));
    }

    private boolean isJSONValid(String json) {
        if (json == null || json.isEmpty())
            return true;

        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    private void removeConnectionMonitorForDevice(String deviceAddress) {
        if (macToBleConnMonitorMap.containsKey(deviceAddress)) {
            BleManager.IBleConnectionMonitor callback = macToBleConnMonitorMap.get(deviceAddress);

            BleManager.INSTANCE.removeBleConnectionMonitorListener(callback);
            macToBleConnMonitorMap.remove(deviceAddress);
        }
    }

    public static Mds.Builder builder() {
        return new Mds.Builder();
    }

    /**
     * Builder for the {@link Mds} object
     */
    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        private static Mds INSTANCE = null;

        /**
         * Zero means no timeout. Because this is an instance field, it is initialised before
         * operationTimeoutMs below reads it.
         */
        public final int DEFAULT_OPERATION_TIMEOUT_MS = 0;

        private boolean validateJson = true;
        private Handler responseHandler;
        private boolean blockingOperations = true;
        private int operationTimeoutMs = DEFAULT_OPERATION_TIMEOUT_MS;
        private Logger.LogLevel logLevel;
        private LegacyHandlerInterface legacyHandlerInterface = null;

        /**
         * Disabled JSON input validation.
         * <p>
         * If JSON validation is disabled, it removes overhead of extra JSON parsing. This might especially useful on
         * Android platform, where extra garbage collection can risk on causing framerate drops.
         * <p>
         * By default, validation is enabled.
         *
         * @param validate - should validation be enabled or not
         * @return builder
         */
        public Mds.Builder validateJson(boolean validate) {
            this.validateJson = validate;
            return this;
        }

        /**
         * Disable blocking operations. If multiple emitters tries to process some resource at the same time,
         * they will immediately receive an error.
         * <p>
         * By default, blocking operations are enabled.
         *
         * @param enable - should blocking operations be enabled or not
         * @return builder
         */
        public Mds.Builder blockingOperations(boolean enable) {
            this.blockingOperations = enable;
            return this;
        }

        /**
         * Sets operation timeout in milliseconds. If sensor does not response within defined time, onError will be called.
         * <p>
         * By default, DEFAULT_OPERATION_TIMEOUT_MS.
         *
         * @param timeoutMs Operation timeout in milliseconds.
         *                  0 = disabled. No timeout.
         * @return builder
         */
        public Mds.Builder operationTimeoutMs(int timeoutMs) {
            // Zero and negative values both fall back to no timeout.
            this.operationTimeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_OPERATION_TIMEOUT_MS;
            return this;
        }

        /**
         * Set the Handler for MDS library responses
         *
         * @param responseHandler The Handler for MDS responses
         * @return builder
         */
        public Mds.Builder responseHandler(Handler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        public Mds.Builder logLevel(Logger.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Mds.Builder legacyHandler(LegacyHandlerInterface legacyHandlerInterface) {
            this.legacyHandlerInterface = legacyHandlerInterface;
            return this;
        }

        /**
         * Create an {@link Mds} object
         *
         * @return {@link Mds} object
         */
        public Mds build(Context context) {
            // Once an instance exists, later calls return it and ignore this builder's settings
            // and the given context.
            if (INSTANCE != null)
                return INSTANCE;

            if (this.responseHandler == null) {
                // Responses go to the main thread unless a handler was supplied.
                this.responseHandler = new Handler(Looper.getMainLooper());
            }

            MdsOperationHandler mdsOperationHandler = new MdsOperationHandler(
                    /* Console-lib */ SDSInternalWrapper.INSTANCE,
                    /* User-Handler */ this.responseHandler,
                    new WorkQueueImpl(),
                    new WorkQueueImpl(),
                    blockingOperations,
                    operationTimeoutMs);
            // The same directory is used for both writing and reading
            String writePath = context.getFilesDir().getPath();
            String readPath = writePath;

            // The paths must be set before startService, which is why this call comes first.
            SDSInternalWrapper.INSTANCE.setPaths(writePath, readPath);

            // Kompostilib needs to be initialized before general usage
            SDSInternalWrapper.INSTANCE.startService();

            // If LegacyHandler is used then initialize the LegacyHandler
            if (legacyHandlerInterface != null) {
                SDSInternalWrapper.INSTANCE.initLegacyHandler(legacyHandlerInterface, context);
                // The same legacy handler is passed to both the native wrapper and BleManager.
                BleManager.INSTANCE.setLegacyHandler(legacyHandlerInterface);
            }

            final Config config = new Config(this.validateJson, this.logLevel);

            INSTANCE = new Mds(mdsOperationHandler, config, context);
            return INSTANCE;
        }
    }
}
