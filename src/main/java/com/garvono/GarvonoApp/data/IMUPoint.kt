package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

// IMU Data Model
data class IMUPoint(
    @SerializedName("time") val time: String,
    @SerializedName("ax") val ax: Double,
    @SerializedName("ay") val ay: Double,
    @SerializedName("az") val az: Double
)
