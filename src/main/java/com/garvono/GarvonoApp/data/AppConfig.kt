package com.garvono.GarvonoApp.data

object AppConfig {
    // URL base de la API de subida; la propiedad del sistema "garvono.api.baseUrl" la cambia
    const val UPLOAD_API_BASE_URL_PROPERTY = "garvono.api.baseUrl"
    const val DEFAULT_UPLOAD_API_BASE_URL = "https://upload-api.example/"

    @JvmStatic
    val uploadApiBaseUrl: String
        get() = System.getProperty(UPLOAD_API_BASE_URL_PROPERTY, DEFAULT_UPLOAD_API_BASE_URL)

    // Configuración de Chunks (Lotes)
    const val CHUNK_SIZE_ECG = 500
    const val CHUNK_SIZE_IMU = 200
    const val CHUNK_SIZE_HR = 50
    
    // Configuración de Reintentos
    const val MAX_RETRIES = 3
    /**
     * Wait between attempts, in milliseconds: 1000 is one second.
     */
    const val RETRY_DELAY_MS = 1000L // 1 segundo de espera entre intentos
}
