package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

// ECG Data Models
data class ECGPoint(
    @SerializedName("time") val time: String,
    @SerializedName("value") val value: Double
)
