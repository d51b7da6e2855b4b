package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

// Heart Rate Data Model
data class HeartRatePoint(
    @SerializedName("time") val time: String,
    @SerializedName("bpm") val bpm: Double,
    @SerializedName("confidence") val confidence: Int
)
