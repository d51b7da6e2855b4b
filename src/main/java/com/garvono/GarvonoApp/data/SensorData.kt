/*
 * Groups the ECG, heart-rate and IMU point lists into one Gson object, each list under its own
 * key.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class SensorData(
    @SerializedName("ecg") val ecg: List<ECGPoint>,
    @SerializedName("heartRate") val heartRate: List<HeartRatePoint>,
    @SerializedName("imu") val imu: List<IMUPoint>
)
