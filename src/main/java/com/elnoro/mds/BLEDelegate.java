package com.elnoro.mds;

/**
 * The BLE platform's side of {@link BLEWrapper}: the requests of the native layer.
 */
public interface BLEDelegate {

    boolean connectCb(String wbAddress);

    boolean cancelConnectCb(String wbAddress);

    boolean disconnectCb(String wbAddress);

    boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer);

    boolean cancelSendCb(long wbLocalDataPointer);

    Object deviceToWhiteboardCb(int wbDeviceId);

    int whiteboardToDevice(String wbAddress);

    Object getConnectedBleDevicesCb();
}
