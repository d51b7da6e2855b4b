package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvono.GarvonoApp.data.AppConfig;
import com.garvono.GarvonoApp.data.DeviceMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.GarvonoApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    @Test
    public void sendSessionDataUploadsAWholeSession() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            ApiService api = new Retrofit.Builder()
                    .baseUrl(AppConfig.getUploadApiBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            // Two ECG points, one heart-rate point and one IMU point, matching the counts the
            // server is expected to record.
            DataContainer data = new DataContainer(
                    Arrays.asList(new EcgPoint("2026-12-12T10:00:00Z", 120), new EcgPoint("2026-12-12T10:00:00.005Z", 131)),
                    List.of(new HeartRatePoint("2026-12-12T10:00:00Z", 61.5, 90)),
                    List.of(new ImuPoint("2026-12-12T10:00:00Z", 0.1f, 0.2f, 9.8f)));
            SessionPayload payload = new SessionPayload("MOBILE_f00d", "2026-12-12T10:00:00Z",
                    new DeviceMetadata("15", "1.0", "Robolectric"), data);

            // Retrofit's execute() sends the request synchronously, so the server's record is read
            // only after the upload has returned.
            Response<Void> response = api.sendSessionData(payload).execute();

            assertTrue(response.isSuccessful());
            GarvonoApiServer.Session session = server.sessions.get(0);
            assertEquals("MOBILE_f00d", session.deviceId);
            assertEquals(2, session.ecg);
            assertEquals(1, session.heartRate);
            assertEquals(1, session.imu);
            assertTrue(session.complete);
            // The device model given as DeviceMetadata's third argument is expected under
            // metadata.device_model in the first chunk.
            assertEquals("Robolectric", session.chunks.get(0).getAsJsonObject("metadata").get("device_model").getAsString());
        }
    }
}
