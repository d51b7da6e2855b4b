/*
 * Declares three Retrofit HTTP endpoints: two POSTs that send a request body and one GET whose URL
 * path carries an integer upload id.
 */
package com.garvono.GarvonoApp.data

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface GarvonoApiService {
    @POST("api/garvono/mobile/upload")
    suspend fun uploadChunk(@Body payload: ChunkPayload): Response<UploadResponse>

    /**
     * Unlike the other two, this is not a suspend function; it returns a Call, so the caller must
     * execute or enqueue it.
     */
    @POST("api/garvono/workers/mobile/upload/complete")
    fun completeUpload(@Body payload: CompleteUploadRequest): Call<CompleteUploadResponse>

    @GET("api/garvono/workers/prediction/status/{upload_id}")
    suspend fun getPredictionStatus(
        @Path("upload_id") uploadId: Int
    ): Response<PredictionStatusResponse>
}
