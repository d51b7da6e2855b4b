/*
 * One IMU sample, made of a timestamp string and three float axis values, which Gson writes as
 * time, ax, ay and az.
 */
package com.garvono.GarvonoApp;

import com.google.gson.annotations.SerializedName;

public class ImuPoint {
    @SerializedName("time")
    public String time;

    @SerializedName("ax")
    public float ax;

    @SerializedName("ay")
    public float ay;

    @SerializedName("az")
    public float az;

    public ImuPoint(String time, float ax, float ay, float az) {
        this.time = time;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }
}
