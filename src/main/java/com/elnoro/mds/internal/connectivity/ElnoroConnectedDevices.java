package com.elnoro.mds.internal.connectivity;

import com.polidea.rxandroidble2.RxBleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sensors whose BLE link is up, by MAC address. BleManager keeps it.
 */
public final class ElnoroConnectedDevices {

    private static final Map<String, RxBleDevice> connectedDevices = new ConcurrentHashMap<>();

    private ElnoroConnectedDevices() {
    }

    /**
     * Null when no link to that address is up.
     */
    public static RxBleDevice getConnectedRxDevice(String macAddress) {
        return connectedDevices.get(macAddress);
    }

    static void add(RxBleDevice device) {
        connectedDevices.put(device.getMacAddress(), device);
    }

    static RxBleDevice remove(String macAddress) {
        return connectedDevices.remove(macAddress);
    }

    static List<String> getAddresses() {
        return new ArrayList<>(connectedDevices.keySet());
    }
}
