package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

/**
 * One notification of /Meas/ECG/{rate}; Timestamp is in milliseconds.
 */
public class ECGResponse {
    @SerializedName("Body")
    public Body body;

    public static class Body {
        @SerializedName("Samples")
        public int[] samples;

        @SerializedName("Timestamp")
        public long timestamp;
    }
}
