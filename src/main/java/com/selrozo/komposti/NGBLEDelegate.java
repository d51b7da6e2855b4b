package com.selrozo.komposti;

/**
 * Callbacks the native layer calls through the object given to NGBLEWrapper.setDelegate. A YES
 * return only means the request was accepted. The outcome is reported later through NGBLEWrapper's
 * connectCompleted, disconnectCompleted and sendCompleted. The wbLocalDataPointer passed to sendCb
 * identifies that send: hand the same value to sendCompleted or cancelSendCb. Addresses must be
 * given in the same form both ways so the device ID mapping round-trips.
 */
public interface NGBLEDelegate
{
    // Returns the list of connected BLE devices.
    // @return Object - Collection of connected BLE devices. This CB has no parameters, can be nil if no connected BLE devices.
    Object getConnectedBleDevicesCb();

    // Executed when connecting to a BLE peripheral starts.
    // @param address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    // @return BOOL - <YES>Connect in progress, <NO>Connect request failed (invalid parameters or device address not found).
    boolean connectCb (String address);

    // Executed when connecting to a BLE peripheral is cancelled.
    // @param address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    // @return BOOL - <YES>Connect cancelled, <NO>Cancel request failed (invalid parameters or device address not found).
    boolean cancelConnectCb (String address);

    // Executed when disconnecting from a BLE peripheral.
    // @param address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    // @return BOOL - <YES>Request accepted, <NO>Request failed (invalid parameters, or some other problem).
    boolean disconnectCb (String address);

    // Executed when sending data to a BLE peripheral.
    // @param address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    // @param dataPointer - Data buffer to send.
    // @param dataSize - <UINT32> Size of the data in dataPointer.
    // @param wbLocalDataPointer - <UINT64> Internal wbLocalData pointer, upper bits zeroed.
    // @return BOOL - <YES>Request accepted, <NO>Request failed (invalid parameters, or some other problem).
    boolean sendCb (String address, byte[] dataPointer, int dataSize, long wbLocalDataPointer);

    // Executed to cancel a pending sendCb request.
    // @param wbLocalDataPointer - <UINT64> Internal wbLocalData pointer, upper bits zeroed.
    // @return BOOL - <YES>Cancel request accepted, <NO>Cancel request failed (invalid parameters, not found, already completed, or some other problem).
    boolean cancelSendCb (long wbLocalDataPointer);

    // Maps a device address to a wbDevice ID.
    // @param address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    // @return wbDevice - <INT32> ID of the device. 32 bits.
    int whiteboardToDevice (String address);

    // Maps a wbDevice ID to a device address.
    // @param wbDevice - <INT32> ID of the device. 32 bits.
    // @return address - <STRING>BLE peripheral's device address. A UUID/MAC address.
    Object deviceToWhiteboardCb (int wbDevice);
}
