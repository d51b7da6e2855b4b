/*
 * Gson model of a prediction with a required status string; every other field is nullable and
 * stays null when its JSON key is absent.
 */
package com.garvono.GarvonoApp.data

import com.google.gson.annotations.SerializedName

/**
 * Only status is declared non-null, so callers must null-check progress, ahi, clase and the other
 * fields before using them.
 */
data class PredictionResult(
    @SerializedName("status") val status: String,
    @SerializedName("progress") val progress: Int?,
    @SerializedName("ahi") val ahi: Double?,
    @SerializedName("severidad") val severidad: String?,
    @SerializedName("eventos_apnea") val eventosApnea: Int?,
    @SerializedName("duracion_grabacion_horas") val duracionGrabacionHoras: Double?,
    @SerializedName("clase") val clase: Int?,
    @SerializedName("color") val color: String?
)
