/*
 * Groups three sample lists (ECG, heart rate and IMU) into one object, which Gson writes under the
 * keys given by @SerializedName. The constructor stores the list references it is given.
 */
package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataContainer {
    @SerializedName("ecg")
    public List<EcgPoint> ecg;

    @SerializedName("heartRate")
    public List<HeartRatePoint> heartRate;

    @SerializedName("imu")
    public List<ImuPoint> imu;

    public DataContainer(List<EcgPoint> ecg, List<HeartRatePoint> heartRate, List<ImuPoint> imu) {
        this.ecg = ecg;
        this.heartRate = heartRate;
        this.imu = imu;
    }
}
