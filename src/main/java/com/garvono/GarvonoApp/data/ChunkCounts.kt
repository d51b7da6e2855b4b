/*
 * Carries three integer counts that Gson maps to the JSON keys ecg, heart_rate and imu.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class ChunkCounts(
    @SerializedName("ecg") val ecg: Int,
    @SerializedName("heart_rate") val heart_rate: Int,
    @SerializedName("imu") val imu: Int
)
