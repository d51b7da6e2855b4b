package com.elnoro.mds;

/**
 * Connection events of one sensor: the BLE link, the MDS connection built on it, failures and the
 * link's end.
 */
public interface MdsConnectionListener {

    void onConnect(String macAddress);

    void onConnectionComplete(String macAddress, String serial);

    void onError(MdsException e);

    void onDisconnect(String macAddress);
}
