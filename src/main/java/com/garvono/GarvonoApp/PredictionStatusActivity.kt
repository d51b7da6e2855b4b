package com.garvono.GarvonoApp

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvono.GarvonoApp.data.AppConfig
import com.garvono.GarvonoApp.data.GarvonoApiService
import com.garvono.GarvonoApp.data.PredictionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Follows the diagnosis of one upload (the int extra "UPLOAD_ID") until its prediction is final,
 * then shows the result.
 */
class PredictionStatusActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PredictionStatus"
        const val EXTRA_UPLOAD_ID = "UPLOAD_ID"
        const val POLL_INTERVAL_MS = 2000L
        // Estados de una predicción que aún no ha terminado
        private val PENDING_STATUSES = setOf("pending", "queued", "processing")
    }

    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var resultText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prediction_status)
        statusText = findViewById<TextView>(R.id.prediction_status_text)!!
        progressBar = findViewById<ProgressBar>(R.id.prediction_progress)!!
        resultText = findViewById<TextView>(R.id.prediction_result_text)!!

        val uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1)
        val apiService = Retrofit.Builder()
            .baseUrl(AppConfig.uploadApiBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GarvonoApiService::class.java)

        statusText.text = "Consultando diagnóstico #$uploadId..."
        scope.launch {
            while (true) {
                try {
                    val response = apiService.getPredictionStatus(uploadId)
                    val prediction = response.body()?.prediction
                    if (!response.isSuccessful || prediction == null) {
                        showError("HTTP ${response.code()}")
                        return@launch
                    }
                    if (prediction.status !in PENDING_STATUSES) {
                        showResult(prediction)
                        return@launch
                    }
                    statusText.text = "Estado: ${prediction.status}"
                    progressBar.progress = prediction.progress ?: 0
                } catch (e: Exception) {
                    Log.e(TAG, "Prediction status failed", e)
                    showError(e.message ?: e.javaClass.simpleName)
                    return@launch
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun showError(reason: String) {
        statusText.text = "Error al consultar el diagnóstico: $reason"
    }

    private fun showResult(prediction: PredictionResult) {
        statusText.text = "Estado: ${prediction.status}"
        progressBar.progress = 100
        resultText.text = "AHI: ${prediction.ahi}\n" +
                "Severidad: ${prediction.severidad}\n" +
                "Eventos de apnea: ${prediction.eventosApnea}\n" +
                "Horas de grabación: ${prediction.duracionGrabacionHoras}\n" +
                "Clase: ${prediction.clase}"
        prediction.color?.let {
            try {
                resultText.setTextColor(Color.parseColor(it))
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Unknown colour: $it")
            }
        }
    }

    override fun onDestroy() {
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }
}
