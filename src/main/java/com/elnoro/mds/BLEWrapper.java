package com.elnoro.mds;

import com.selrozo.komposti.NGBLEDelegate;
import com.selrozo.komposti.NGBLEWrapper;

/**
 * Thin pass-through over NGBLEWrapper. Each instance owns its own NGBLEWrapper, so a delegate set
 * here only affects calls made through this same instance.
 */
public class BLEWrapper {
    private final NGBLEWrapper ngbleWrapper = new NGBLEWrapper();

    /**
     * Replacable shared callback-interface for the simulator and platform free part of the library
     * {@link #sendCompleted(long, boolean)}
     * {@link #dataReceived(String, byte[], int)}
     * {@link #connectCompleted(String, boolean)}
     * {@link #disconnectCompleted(String, boolean)}
     */
    public void setDelegate(BLEDelegate delegate) {
        // The delegate is captured by the anonymous adapter when this method is called. A later
        // setDelegate call replaces the whole adapter. A null delegate is not rejected here; it
        // only fails when a callback is invoked.
        ngbleWrapper.setDelegate(new NGBLEDelegate() {

            @Override
            public boolean connectCb(String wbAddress) {
                return delegate.connectCb(wbAddress);
            }

            @Override
            public boolean cancelConnectCb(String wbAddress) {
                return delegate.cancelConnectCb(wbAddress);
            }

            @Override
            public boolean disconnectCb(String wbAddress) {
                return delegate.disconnectCb(wbAddress);
            }

            @Override
            public boolean sendCb(String wbAddress, byte[] wbData, int wbSize, long wbLocalDataPointer) {
                // wbSize and wbLocalDataPointer are passed on unchanged. The same pointer value is
                // what sendCompleted and cancelSendCb later receive to identify this send.
                return delegate.sendCb(wbAddress,wbData,wbSize,wbLocalDataPointer);
            }

            @Override
            public boolean cancelSendCb(long wbLocalDataPointer) {
                return delegate.cancelSendCb(wbLocalDataPointer);
            }

            @Override
            public Object deviceToWhiteboardCb(int wbDeviceId) {
                return delegate.deviceToWhiteboardCb(wbDeviceId);
            }

            @Override
            public int whiteboardToDevice(String wbAddress) {
                return delegate.whiteboardToDevice(wbAddress);
            }

            @Override
            public Object getConnectedBleDevicesCb() {
                return delegate.getConnectedBleDevicesCb();
            }
        });
    }

    public void startService() {
        ngbleWrapper.startService();
    }

    /**
     * The wbLocalDataPointer must be the value handed to sendCb for the send that is finishing.
     */
    public void sendCompleted(long wbLocalDataPointer, boolean wbSuccess) {
        ngbleWrapper.sendCompleted(wbLocalDataPointer,wbSuccess);
    }

    /**
     * wbSize is passed separately from wbData, so the array may be longer than the valid byte
     * count.
     */
    public void dataReceived(String wbAddress, byte[] wbData, int wbSize) {
        ngbleWrapper.dataReceived(wbAddress,wbData, wbSize);
    }

    /**
     * This should be called from the BLE platform implementation (ngplatform)
     * @param wbAddress Address of the connected device
     * @param success
     */
    public void connectCompleted(String wbAddress, boolean success) {
        ngbleWrapper.connectCompleted(wbAddress,success);
    }

    /**
     * This should be called from the BLE platform implementation (ngplatform)
     * @param wbAddress
     * @param success
     */
    public void disconnectCompleted(String wbAddress, boolean success) {
        ngbleWrapper.disconnectCompleted(wbAddress,success);
    }

    /**
     * This should be called from the Moveseme or other outside instance implementing the BLE platform implementation (ngplatform)
     * @param wbAddress
     */
    public void bypassConnect(String wbAddress) {
        ngbleWrapper.bypassConnect(wbAddress);
    }

    /**
     * This should be called from the Moveseme or other outside instance implementing the BLE platform implementation (ngplatform)
     * @param wbAddress
     */
    public void bypassDisconnect(String wbAddress) {
        ngbleWrapper.bypassDisconnect(wbAddress);
    }

    public static class ConnectedDevices {

        public final String[] connectedDevices;

        /**
         * A null array becomes an empty array, so readers never see a null connectedDevices field.
         */
        public ConnectedDevices(String[] devices) {
            this.connectedDevices = devices != null ? devices : new String[0];
        }
    }

    public static class WbAddress {

        public final String wbAddress;

        public WbAddress(String wbAddress) {
            this.wbAddress = wbAddress;
        }
    }
}
