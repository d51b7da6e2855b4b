package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

/**
 * One notification of /Meas/IMU6/{rate}: a batch of accelerations in m/s².
 */
public class IMUResponse {
    @SerializedName("Body")
    public Body body;

    public static class Body {
        @SerializedName("Timestamp")
        public long timestamp;

        @SerializedName("ArrayAcc")
        public Array[] arrayAcc;
    }

    public static class Array {
        @SerializedName("x")
        public double x;

        @SerializedName("y")
        public double y;

        @SerializedName("z")
        public double z;
    }
}
