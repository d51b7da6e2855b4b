/*
 * Parsed reply carrying status, message, a numeric upload id and a job id that is nullable.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

data class CompleteUploadResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("upload_id") val uploadId: Int,
    @SerializedName("job_id") val jobId: String?
)
