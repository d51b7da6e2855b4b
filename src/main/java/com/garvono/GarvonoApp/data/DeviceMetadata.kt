/*
 * Holds the Android version, app version and device model as strings, which Gson serializes under
 * snake_case keys.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class DeviceMetadata(
    @SerializedName("android_version") val android_version: String,
    @SerializedName("app_version") val app_version: String,
    @SerializedName("device_model") val device_model: String
)
