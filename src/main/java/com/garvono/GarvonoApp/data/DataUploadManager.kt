package com.garvono.GarvonoApp.data

import android.os.Build
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DataUploadManager(private val apiService: GarvonoApiService, private val deviceId: String) {
    /**
     * IO dispatcher for the blocking network call; every send shares this one Job.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun sendChunk(
        sessionTimestamp: String,
        sequenceNumber: Int,
        ecgData: List<ECGPoint>,
        hrData: List<HeartRatePoint>,
        imuData: List<IMUPoint>,
        isLastChunk: Boolean,
        onSuccess: (UploadResponse) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Returns at once; both callbacks run on an IO thread, not the main thread, so UI work
        // must switch threads.
        scope.launch {
            Log.i("DataUploadManager", "Sending chunk #$sequenceNumber. isLast: $isLastChunk")

            val payload = ChunkPayload(
                deviceId = deviceId, // Se incluye en el JSON
                sessionTimestamp = sessionTimestamp,
                sequenceNumber = sequenceNumber,
                isLastChunk = isLastChunk,
                timestamp = Instant.now().toString(),
                data = SensorData(ecgData, hrData, imuData),
                metadata = getDeviceMetadata()
            )

            var answered = false
            try {
                // Llamada a la API para subir el chunk
                val response = apiService.uploadChunk(payload)
                answered = true

                if (response.isSuccessful) {
                    // A successful HTTP code with no body is still reported through onFailure.
                    response.body()?.let {
                        Log.d("DataUpload", "✅ Chunk $sequenceNumber sent successfully.")
                        onSuccess(it)
                    } ?: run {
                        val error = Exception("Response body was null")
                        Log.e("DataUploadManager", "Chunk #$sequenceNumber failed", error)
                        onFailure(error)
                    }
                } else {
                    // errorBody().string() consumes the body, so it can be read only once.
                    val error = Exception("API Error: HTTP ${response.code()} - ${response.errorBody()?.string() ?: "No error body"}")
                    Log.e("DataUploadManager", "Chunk #$sequenceNumber failed", error)
                    onFailure(error)
                }
            } catch (e: Exception) {
                Log.e("DataUploadManager", "Exception sending chunk #$sequenceNumber", e)
                // An exception from a callback after the API answered is only logged.
                if (answered) return@launch
                onFailure(e)
                // Only exceptions of the call itself reach the retry queue, after onFailure; HTTP
                // errors and empty bodies are not queued.
                saveToRetryQueue(payload)
            }
        }
    }

    private fun getDeviceMetadata(): DeviceMetadata {
        // Arguments are positional: OS release, app version, then manufacturer and model.
        return DeviceMetadata(
            Build.VERSION.RELEASE,
            "1.0", // Debes obtener la versión real de tu app
            "${Build.MANUFACTURER} ${Build.MODEL}"
        )
    }

    private fun saveToRetryQueue(payload: ChunkPayload) {
        // En una app real, aquí escribirías el payload en una base de datos local (como Room) para reintentarlo más tarde.
        Log.w("DataUpload", "Chunk ${payload.sequenceNumber} saved to retry queue (simulation).")
    }
}
