/*
 * Holds one session upload: a device id, a timestamp, device metadata and a data container,
 * serialized by Gson under the keys deviceId, timestamp, metadata and data.
 */
package com.garvono.GarvonoApp;

import com.garvono.GarvonoApp.data.DeviceMetadata;
import com.google.gson.annotations.SerializedName;

public class SessionPayload {
    @SerializedName("deviceId") public String deviceId;
    @SerializedName("timestamp") public String timestamp;
    @SerializedName("metadata") public DeviceMetadata metadata;
    @SerializedName("data") public DataContainer data;

    public SessionPayload(String deviceId, String timestamp, DeviceMetadata metadata, DataContainer data) {
        this.deviceId = deviceId; this.timestamp = timestamp; this.metadata = metadata; this.data = data;
    }
}
