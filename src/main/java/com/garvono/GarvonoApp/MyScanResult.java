package com.garvono.GarvonoApp;

import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * One row of the scan list. Two results are equal when their MAC is, so a repeat replaces its row.
 */
public class MyScanResult {
    public int rssi;
    public String macAddress;
    public String name;
    // Serial of the MDS connection; null while not connected.
    public String connectedSerial;

    public MyScanResult(ScanResult scanResult) {
        this.macAddress = scanResult.getBleDevice().getMacAddress();
        this.name = scanResult.getBleDevice().getName();
        this.rssi = scanResult.getRssi();
    }

    public boolean isConnected() {
        return connectedSerial != null;
    }

    public void markConnected(String serial) {
        connectedSerial = serial;
    }

    public void markDisconnected() {
        connectedSerial = null;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof MyScanResult && macAddress.equals(((MyScanResult) object).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }
}
