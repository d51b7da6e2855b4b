package com.elnoro.mds.internal.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elnoro.mds.BLEDelegate;
import com.elnoro.mds.BLEWrapper;
import com.elnoro.mds.LegacyHandlerInterface;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Opens and closes the BLE links to the sensors with RxAndroidBle, and carries the native layer's
 * data over each sensor's data service, as the BLEDelegate of a BLEWrapper.
 */
public enum BleManager implements BLEDelegate {
    INSTANCE;

    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * The sensor's data service: the native layer writes to DATA_WRITE_UUID and reads the
     * notifications of DATA_NOTIFY_UUID.
     */
    public static final UUID DATA_SERVICE_UUID = UUID.fromString("6e3f0001-2b8c-4d1a-9f6e-0a7c5b4d3e21");
    public static final UUID DATA_WRITE_UUID = UUID.fromString("6e3f0002-2b8c-4d1a-9f6e-0a7c5b4d3e21");
    public static final UUID DATA_NOTIFY_UUID = UUID.fromString("6e3f0003-2b8c-4d1a-9f6e-0a7c5b4d3e21");

    public interface IBleConnectionMonitor {
        void onConnect(RxBleDevice bleDevice);

        void onConnectError(String macAddress, Throwable t);

        void onDisconnect(String macAddress);
    }

    private final List<IBleConnectionMonitor> monitors = new CopyOnWriteArrayList<>();
    private final Map<String, Disposable> connectionSubscriptions = new ConcurrentHashMap<>();
    private final Map<String, RxBleConnection> connections = new ConcurrentHashMap<>();
    /**
     * An address keeps its index here as its device id for the native layer.
     */
    private final List<String> deviceIds = new CopyOnWriteArrayList<>();
    private BLEWrapper bleWrapper;
    private RxBleClient bleClient;
    private Context context;
    private LegacyHandlerInterface legacyHandler;

    public void addBleConnectionMonitorListener(IBleConnectionMonitor monitor) {
        monitors.add(monitor);
    }

    public void removeBleConnectionMonitorListener(IBleConnectionMonitor monitor) {
        monitors.remove(monitor);
    }

    public void setLegacyHandler(LegacyHandlerInterface legacyHandler) {
        this.legacyHandler = legacyHandler;
    }

    public synchronized void connect(String macAddress, Context context) {
        if (bleClient == null) {
            this.context = context.getApplicationContext();
            bleClient = RxBleClient.create(this.context);
            bleWrapper = new BLEWrapper();
            bleWrapper.setDelegate(this);
            bleWrapper.startService();
        }
        if (connectionSubscriptions.containsKey(macAddress)) {
            Log.w(TAG, "Already connecting to " + macAddress);
            return;
        }
        RxBleDevice device = bleClient.getBleDevice(macAddress);
        connectionSubscriptions.put(macAddress, device.establishConnection(false)
                .doOnNext(connection -> onLinkUp(device, connection))
                .flatMap(connection -> connection.setupNotification(DATA_NOTIFY_UUID))
                .flatMap(notifications -> notifications)
                .subscribe(
                        data -> bleWrapper.dataReceived(macAddress, data, data.length),
                        error -> onLinkError(macAddress, error)));
    }

    public void disconnect(String macAddress) {
        Disposable subscription = connectionSubscriptions.remove(macAddress);
        if (subscription != null) {
            subscription.dispose();
        }
        onLinkDown(macAddress);
    }

    private void onLinkUp(RxBleDevice device, RxBleConnection connection) {
        String macAddress = device.getMacAddress();
        Log.i(TAG, "BLE link up: " + macAddress);
        connections.put(macAddress, connection);
        ElnoroConnectedDevices.add(device);
        onMain(monitor -> monitor.onConnect(device));
        bleWrapper.connectCompleted(macAddress, true);
    }

    private void onLinkError(String macAddress, Throwable error) {
        Log.e(TAG, "BLE link error: " + macAddress, error);
        connectionSubscriptions.remove(macAddress);
        if (ElnoroConnectedDevices.getConnectedRxDevice(macAddress) != null) {
            onLinkDown(macAddress);
        } else {
            onMain(monitor -> monitor.onConnectError(macAddress, error));
        }
    }

    private void onLinkDown(String macAddress) {
        connections.remove(macAddress);
        if (ElnoroConnectedDevices.remove(macAddress) == null) {
            return;
        }
        Log.i(TAG, "BLE link down: " + macAddress);
        bleWrapper.disconnectCompleted(macAddress, true);
        onMain(monitor -> monitor.onDisconnect(macAddress));
    }

    /**
     * The monitors hear the link's events on the main thread: at once when it is the caller's
     * (a disconnect asked from the UI reaches the monitor before Mds removes it), else posted in
     * the order they happened.
     */
    private void onMain(Consumer<IBleConnectionMonitor> event) {
        Runnable tell = () -> {
            for (IBleConnectionMonitor monitor : monitors) {
                event.accept(monitor);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            new Handler(Looper.getMainLooper()).post(tell);
        }
    }

    // BLEDelegate: the native layer's requests

    @Override
    public boolean connectCb(String wbAddress) {
        if (context == null) {
            return false;
        }
        connect(wbAddress, context);
        return true;
    }

    @Override
    public boolean cancelConnectCb(String wbAddress) {
        if (connections.containsKey(wbAddress) || !connectionSubscriptions.containsKey(wbAddress)) {
            return false;
        }
        connectionSubscriptions.remove(wbAddress).dispose();
        return true;
    }

    @Override
    public boolean disconnectCb(String wbAddress) {
        disconnect(wbAddress);
        return true;
    }

    @Override
    public boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer) {
        RxBleConnection connection = connections.get(wbAddress);
        if (connection == null) {
            return false;
        }
        connection.writeCharacteristic(DATA_WRITE_UUID, Arrays.copyOf(wbData, wbSize)).subscribe(
                written -> bleWrapper.sendCompleted(wbLocalDataPointer, true),
                error -> bleWrapper.sendCompleted(wbLocalDataPointer, false));
        return true;
    }

    @Override
    public boolean cancelSendCb(long wbLocalDataPointer) {
        // A write is handed to the link at once, so nothing is left to cancel.
        return false;
    }

    @Override
    public Object deviceToWhiteboardCb(int wbDeviceId) {
        return wbDeviceId >= 0 && wbDeviceId < deviceIds.size() ? new BLEWrapper.WbAddress(deviceIds.get(wbDeviceId)) : null;
    }

    @Override
    public synchronized int whiteboardToDevice(String wbAddress) {
        if (!deviceIds.contains(wbAddress)) {
            deviceIds.add(wbAddress);
        }
        return deviceIds.indexOf(wbAddress);
    }

    @Override
    public Object getConnectedBleDevicesCb() {
        return new BLEWrapper.ConnectedDevices(ElnoroConnectedDevices.getAddresses().toArray(new String[0]));
    }
}
