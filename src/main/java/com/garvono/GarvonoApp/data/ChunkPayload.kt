/*
 * Holds the JSON body of one chunk, which DataUploadManager.sendChunk builds and passes to
 * uploadChunk; there timestamp is Instant.now() as ISO-8601 text, and all keys stay camelCase.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class ChunkPayload(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("sessionTimestamp") val sessionTimestamp: String,
    @SerializedName("sequenceNumber") val sequenceNumber: Int,
    @SerializedName("isLastChunk") val isLastChunk: Boolean,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("data") val data: SensorData,
    @SerializedName("metadata") val metadata: DeviceMetadata
)
