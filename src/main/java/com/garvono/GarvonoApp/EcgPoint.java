/*
 * One ECG sample, made of a timestamp string and an integer value, which Gson writes as time and
 * value.
 */
package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

public class EcgPoint {
    @SerializedName("time")
    public String time;

    @SerializedName("value")
    public int value;

    public EcgPoint(String time, int value) {
        this.time = time;
        this.value = value;
    }
}
