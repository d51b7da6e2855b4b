/*
 * Holds four integer counts, one each for ECG, heart-rate and IMU, plus chunksReceived, all mapped
 * by Gson.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class SessionTotals(
    @SerializedName("ecg") val ecg: Int,
    @SerializedName("heartRate") val heartRate: Int,
    @SerializedName("imu") val imu: Int,
    @SerializedName("chunksReceived") val chunksReceived: Int
)
