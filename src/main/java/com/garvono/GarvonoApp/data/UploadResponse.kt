/*
 * Models the reply that uploadChunk returns inside a Retrofit Response. Gson maps each JSON key
 * named in @SerializedName onto its property, and nested ChunkCounts and SessionTotals objects are
 * parsed the same way.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class UploadResponse(
    @SerializedName("status") val status: String,
    @SerializedName("upload_id") val uploadId: Int,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("sessionTimestamp") val sessionTimestamp: String,
    @SerializedName("sequenceNumber") val sequenceNumber: Int,
    @SerializedName("isDuplicate") val isDuplicate: Boolean,
    @SerializedName("isComplete") val isComplete: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("chunkCounts") val chunkCounts: ChunkCounts,
    @SerializedName("sessionTotals") val sessionTotals: SessionTotals
)
