/*
 * Pairs a request status with an optional PredictionResult; the JSON key status maps to
 * requestStatus.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class PredictionStatusResponse(
    @SerializedName("status") val requestStatus: String,
    @SerializedName("prediction") val prediction: PredictionResult?
)
