package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

/**
 * One notification of /Meas/HR; rrData holds the RR intervals in milliseconds.
 */
public class HRResponse {
    @SerializedName("Body")
    public Body body;

    @SerializedName("Timestamp")
    public long timestamp;

    public static class Body {
        @SerializedName("average")
        public double average;

        @SerializedName("rrData")
        public int[] rrData;
    }
}
