package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET /Meas/ECG/Info.
 */
public class ECGInfoResponse {
    @SerializedName("Content")
    public Content content;

    public static class Content {
        @SerializedName("AvailableSampleRates")
        public int[] availableSampleRates;
    }
}
