/*
 * One heart-rate reading with a timestamp string, a fractional bpm and an integer confidence,
 * which Gson writes under the keys time, bpm and confidence.
 */
package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

public class HeartRatePoint {
    @SerializedName("time")
    public String time;

    @SerializedName("bpm")
    public double bpm;

    @SerializedName("confidence")
    public int confidence;

    public HeartRatePoint(String time, double bpm, int confidence) {
        this.time = time;
        this.bpm = bpm;
        this.confidence = confidence;
    }
}
