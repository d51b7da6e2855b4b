/*
 * Request body whose Gson keys are snake_case, with diagnoseAutomatically sent under the key
 * diagnosticar_automaticamente.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class CompleteUploadRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("session_timestamp") val sessionTimestamp: String,
    @SerializedName("diagnosticar_automaticamente") val diagnoseAutomatically: Boolean
)
