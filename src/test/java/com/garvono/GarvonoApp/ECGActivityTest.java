/*
 * Drives the ECG screen end to end under Robolectric. Each test connects an ElnoroSensor through
 * AppHost, ticks streams on SensorSelectionActivity and opens the ECGActivity that screen starts,
 * then advances time with AppHost.run and polls with AppHost.waitFor. The sensor's per-stream
 * counters in sent (ecg, hr, imu) are compared with what a GarvonoApiServer session received, and
 * the server's chunks are read by sequence number. Recording tests grant POST_NOTIFICATIONS first,
 * so the record click starts RecordingService without asking. Later tests cover chunks sent on
 * full buffers, point timestamps, a failed upload and the apnea diagnosis followed through
 * PredictionStatusActivity.
 */
package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import standin.ElnoroSensor;
import standin.GarvonoApiServer;

@RunWith(RobolectricTestRunner.class)
public class ECGActivityTest {

    private ElnoroSensor sensor;
    private ECGActivity activity;
    private ActivityController<ECGActivity> screen;

    @Before
    public void connect() {
        // Each test gets a new process and a new sensor object, so its sent counters belong to
        // that test alone.
        AppHost.newProcess();
        sensor = new ElnoroSensor("Elnoro 000000000001", "000000000001", "AA:BB:CC:DD:EE:01", -60);
    }

    /** Connects, chooses the streams on the selection screen and opens the ECG screen it starts. */
    private ECGActivity open(int... checkboxes) {
        // The selection screen is driven as a user would, so the extras that reach ECGActivity
        // come from its own start button.
        Intent selection = AppHost.connectSensor(sensor);
        SensorSelectionActivity chooser = Robolectric.buildActivity(SensorSelectionActivity.class, selection).setup().get();
        for (int id : checkboxes) {
            ((CheckBox) chooser.findViewById(id)).performClick();
        }
        chooser.findViewById(R.id.button_start).performClick();
        // Robolectric only records started activities, so the intent the selection screen queued
        // is taken from its shadow and built with setup(), which runs create, start and resume.
        screen = Robolectric.buildActivity(ECGActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
        activity = screen.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void liveViewListsTheRatesAndFollowsTheSensorUntilDeactivated() {
        open(R.id.checkbox_ecg, R.id.checkbox_imu, R.id.checkbox_heart_rate);
        // An enabled activate button is taken as the sign that the rate lists have arrived; the
        // ECG list must then hold every ElnoroSensor.ECG_RATES entry with 200 selected.
        AppHost.waitFor("the ECG rates", () -> button(R.id.button_activate).isEnabled());
        Spinner ecgRates = activity.findViewById(R.id.spinnerSampleRates);
        assertEquals(ElnoroSensor.ECG_RATES.length, ecgRates.getAdapter().getCount());
        assertEquals("200", ecgRates.getSelectedItem());
        assertEquals("52", ((Spinner) activity.findViewById(R.id.spinnerImuSampleRates)).getSelectedItem());
        // Recording is refused until the streams are activated.
        assertFalse(button(R.id.button_record).isEnabled());

        button(R.id.button_activate).performClick();
        assertEquals("Desactivar", button(R.id.button_activate).getText().toString());
        assertTrue(button(R.id.button_record).isEnabled());
        GraphView ecg = activity.findViewById(R.id.graphECG);
        GraphView imu = activity.findViewById(R.id.graphIMU);
        // The three streams arrive independently, so all three conditions are awaited together
        // before any value is read.
        AppHost.waitFor("heart rate, ECG and IMU data", () -> text(R.id.textViewHR).equals("62")
                && !ecg.getSeries().get(0).isEmpty() && !imu.getSeries().get(2).isEmpty());
        // 968 is 60000 / 62 rounded, the beat interval in milliseconds at 62 beats a minute.
        assertEquals("968", text(R.id.textViewIBI));
        assertEquals(9.81, Double.parseDouble(text(R.id.textViewAccZ)), 0.06);
        assertEquals(0.0, Double.parseDouble(text(R.id.textViewAccX)), 0.41);
        assertEquals(1500, ecg.getSeries().get(0).getHighestValueY(), 100);

        button(R.id.button_activate).performClick();
        assertEquals("Activar", button(R.id.button_activate).getText().toString());
        // The 300 ms pause lets notifications already in flight land before the counters are
        // sampled; they must then stay fixed for a further 1200 ms, so deactivation stopped every
        // stream.
        AppHost.run(300);
        long ecgSent = sensor.sent.get("ecg").get();
        long hrSent = sensor.sent.get("hr").get();
        long imuSent = sensor.sent.get("imu").get();
        AppHost.run(1200);
        assertEquals(ecgSent, sensor.sent.get("ecg").get());
        assertEquals(hrSent, sensor.sent.get("hr").get());
        assertEquals(imuSent, sensor.sent.get("imu").get());
    }

    /** Activates the chosen streams and waits until each is flowing. */
    private void activate() {
        AppHost.waitFor("the activate button", () -> button(R.id.button_activate).isEnabled());
        button(R.id.button_activate).performClick();
        // Only one counter has to move, since tests that choose a single stream leave the others
        // at zero; the extra 300 ms gives the other chosen streams time to start.
        AppHost.waitFor("the sensor's data", () -> sensor.sent.values().stream().anyMatch(n -> n.get() > 0));
        AppHost.run(300);
    }

    /** Stops the sensor and lets every notification in flight arrive; returns the counts so far. */
    private long[] quiet() {
        // hold(true) stops the sensor producing, and the 400 ms run drains what it already sent,
        // so the counts match what the app has received.
        sensor.hold(true);
        AppHost.run(400);
        return new long[]{sensor.sent.get("ecg").get(), sensor.sent.get("hr").get(), sensor.sent.get("imu").get()};
    }

    private GarvonoApiServer.Session recordedSession(GarvonoApiServer server) {
        // The recording counts as finished only when the server holds exactly one session and has
        // marked it complete.
        AppHost.waitFor("the last chunk", () -> server.sessions.size() == 1 && server.sessions.get(0).complete);
        return server.sessions.get(0);
    }

    private static List<Integer> sequence(GarvonoApiServer.Session session) {
        // Callers read the first and last entries as the lowest and highest sequence numbers, so
        // they rely on the map's keys coming back in ascending order.
        return new ArrayList<>(session.chunks.keySet());
    }

    private static boolean last(GarvonoApiServer.Session session, int sequence) {
        // Reads the isLastChunk flag from the JSON body the server kept for that sequence number.
        return session.chunks.get(sequence).get("isLastChunk").getAsBoolean();
    }

    @Test
    public void recordingRunsTheServiceAndUploadsWhatTheSensorSentInSequencedChunks() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            open(R.id.checkbox_ecg, R.id.checkbox_imu, R.id.checkbox_heart_rate);
            activate();
            // The sensor is held before recording starts, so before marks exactly where the
            // recording begins; it is released only once the service is up.
            long[] before = quiet();
            AppHost.grant(Manifest.permission.POST_NOTIFICATIONS);
            button(R.id.button_record).performClick();

            // Robolectric records the service start instead of running it, so the service is built
            // from that intent and given one start command (flags 0, start id 1) to reach its
            // foreground notification.
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(RecordingService.class.getName(), service.getComponent().getClassName());
            RecordingService recording = Robolectric.buildService(RecordingService.class, service).create().startCommand(0, 1).get();
            Notification notification = shadowOf(recording).getLastForegroundNotification();
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // While recording, the indicator shows, the button becomes Detener and the streams
            // cannot be switched off.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rec_container).getVisibility());
            assertEquals("Detener", button(R.id.button_record).getText().toString());
            assertFalse(button(R.id.button_activate).isEnabled());

            sensor.hold(false);
            // At the 200 ECG rate, 3200 ms yields about 640 samples, which is enough for the ECG >
            // 500 check below and for two or more chunks.
            AppHost.run(3200);
            // Holding again before stopping makes after final, so each difference is exactly what
            // the sensor sent while recording; the session totals must equal these differences,
            // with nothing lost or added.
            long[] after = quiet();
            button(R.id.button_record).performClick();
            assertEquals(RecordingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
            assertEquals(View.GONE, activity.findViewById(R.id.rec_container).getVisibility());

            GarvonoApiServer.Session session = recordedSession(server);
            assertEquals(after[0] - before[0], session.ecg);
            assertEquals(after[1] - before[1], session.heartRate);
            assertEquals(after[2] - before[2], session.imu);
            assertTrue(session.ecg > 500);
            List<Integer> sequence = sequence(session);
            assertTrue(sequence.size() >= 2);
            // Sequence numbers must run 0, 1, 2 and on without gaps, and only the final chunk
            // carries isLastChunk; for three chunks the flags read false, false, true.
            for (int i = 0; i < sequence.size(); i++) {
                assertEquals(i, (int) sequence.get(i));
                assertEquals(i == sequence.size() - 1, last(session, i));
            }
            // Without apnea selected, no completion request reaches the server.
            assertTrue(server.completions.isEmpty());
        }
    }

    @Test
    public void aDeniedNotificationPermissionShowsTheToastAndDoesNotRecord() {
        open(R.id.checkbox_heart_rate);
        activate();
        button(R.id.button_record).performClick();
        // Without a grant, the record click asks for POST_NOTIFICATIONS; the test answers that
        // request itself by calling onRequestPermissionsResult with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A short run lets work posted by the result handler finish before the toast is read.
        AppHost.run(50);
        assertEquals("El permiso de notificación es necesario para la grabación en segundo plano.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(View.GONE, activity.findViewById(R.id.rec_container).getVisibility());
    }

    @Test
    public void closingTheScreenWhileRecordingSendsTheLastChunk() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            AppHost.grant(Manifest.permission.POST_NOTIFICATIONS);
            open(R.id.checkbox_imu);
            activate();
            button(R.id.button_record).performClick();
            // After 600 ms of IMU recording the activity is destroyed without pressing stop, and a
            // final chunk flagged as last must still be uploaded.
            AppHost.run(600);
            screen.pause().stop().destroy();
            GarvonoApiServer.Session session = recordedSession(server);
            assertTrue(session.imu > 0);
            // The last key in the list is the highest sequence number, and that chunk must carry
            // isLastChunk.
            assertTrue(last(session, sequence(session).get(sequence(session).size() - 1)));
        }
    }

    @Test
    public void withApneaTheUploadIsCompletedAndTheDiagnosisFollowedToItsResult() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            AppHost.grant(Manifest.permission.POST_NOTIFICATIONS);
            // Ticking apnea alone also ticks IMU and heart rate on the selection screen, so those
            // streams are recorded too.
            open(R.id.checkbox_apnea);
            activate();
            button(R.id.button_record).performClick();
            AppHost.run(2000);
            button(R.id.button_record).performClick();
            // Stopping an apnea recording starts PredictionStatusActivity; that start is awaited
            // before the session is read.
            AppHost.waitFor("the status screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
            GarvonoApiServer.Session session = recordedSession(server);
            // Exactly one completion call arrives, and it asks for the diagnosis with
            // diagnosticar_automaticamente set to true.
            assertEquals(1, server.completions.size());
            assertTrue(server.completions.get(0).get("diagnosticar_automaticamente").getAsBoolean());

            Intent status = shadowOf(activity).getNextStartedActivity();
            assertEquals(PredictionStatusActivity.class.getName(), status.getComponent().getClassName());
            // The status screen gets the server's upload id as UPLOAD_ID; -1 is only the default
            // when the extra is missing.
            assertEquals(session.uploadId, status.getIntExtra("UPLOAD_ID", -1));
            PredictionStatusActivity prediction = Robolectric.buildActivity(PredictionStatusActivity.class, status).setup().get();
            TextView statusText = prediction.findViewById(R.id.prediction_status_text);
            // Waiting for processing and then completed checks that the screen passes through both
            // states in that order.
            AppHost.waitFor("processing", () -> statusText.getText().toString().equals("Estado: processing"));
            TextView result = prediction.findViewById(R.id.prediction_result_text);
            AppHost.waitFor("the result", () -> statusText.getText().toString().equals("Estado: completed"));

            JsonObject expected = new JsonObject();
            // The expected result is computed by GarvonoApiServer.diagnose from the recorded
            // session. The screen must show it in the five-line layout below, one field per line,
            // with the text colour parsed from its color string.
            GarvonoApiServer.diagnose(session, expected);
            assertEquals("AHI: " + expected.get("ahi").getAsDouble() + "\n"
                    + "Severidad: " + expected.get("severidad").getAsString() + "\n"
                    + "Eventos de apnea: " + expected.get("eventos_apnea").getAsInt() + "\n"
                    + "Horas de grabación: " + expected.get("duracion_grabacion_horas").getAsDouble() + "\n"
                    + "Clase: " + expected.get("clase").getAsInt(), result.getText().toString());
            assertEquals(Color.parseColor(expected.get("color").getAsString()), result.getCurrentTextColor());
            // A positive duracion_grabacion_horas shows that the length of the recording reached
            // the diagnosis.
            assertTrue(expected.get("duracion_grabacion_horas").getAsDouble() > 0);
        }
    }

    @Test
    public void aFailedStatusCallShowsTheErrorText() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            // Only an UPLOAD_ID extra is given, and nothing was recorded on this server; the
            // screen must put the HTTP status of the failed call into its error text.
            Intent status = new Intent().putExtra("UPLOAD_ID", 41);
            PredictionStatusActivity prediction = Robolectric.buildActivity(PredictionStatusActivity.class, status).setup().get();
            TextView statusText = prediction.findViewById(R.id.prediction_status_text);
            AppHost.waitFor("the error", () -> statusText.getText().toString().equals("Error al consultar el diagnóstico: HTTP 404"));
        }
    }

    private void choose(int spinner, String rate) {
        Spinner rates = activity.findViewById(spinner);
        // The rate list is filled only after setup, so a selection made earlier would find an
        // empty adapter.
        AppHost.waitFor("the rates", () -> rates.getAdapter().getCount() > 0);
        // The rate is chosen by value, through the adapter position of that string, not by a fixed
        // index.
        rates.setSelection(((ArrayAdapter<String>) rates.getAdapter()).getPosition(rate));
    }

    /** Records until the server holds the session's first chunk (sequence 0), then stops. */
    private GarvonoApiServer.Session recordFirstChunk(GarvonoApiServer server) {
        AppHost.grant(Manifest.permission.POST_NOTIFICATIONS);
        activate();
        button(R.id.button_record).performClick();
        // Only chunk 0 is awaited before the stop click. The returned session is the server's own
        // object, so later chunks may still land in it; callers read only chunk 0.
        AppHost.waitFor("the first chunk", () -> !server.sessions.isEmpty() && server.sessions.get(0).chunks.containsKey(0));
        GarvonoApiServer.Session session = server.sessions.get(0);
        button(R.id.button_record).performClick();
        return session;
    }

    private static JsonArray points(GarvonoApiServer.Session session, int chunk, String stream) {
        // Each chunk's data object holds one array per stream: ecg, imu and heartRate.
        return session.chunks.get(chunk).getAsJsonObject("data").getAsJsonArray(stream);
    }

    private static long time(JsonArray points, int index) {
        // Point times are ISO-8601 instants, compared here as epoch milliseconds.
        return Instant.parse(points.get(index).getAsJsonObject().get("time").getAsString()).toEpochMilli();
    }

    @Test
    public void aFullEcgBufferSendsAllThreeStreamsTimedFromOneAnchor() throws Exception {
        sensor.heartRate = 120; // two heart-rate readings a second, so the first chunk holds some
        try (GarvonoApiServer server = AppHost.apiServer()) {
            open(R.id.checkbox_ecg, R.id.checkbox_imu, R.id.checkbox_heart_rate);
            choose(R.id.spinnerSampleRates, "512");
            GarvonoApiServer.Session session = recordFirstChunk(server);
            JsonArray ecg = points(session, 0, "ecg"), imu = points(session, 0, "imu"), hr = points(session, 0, "heartRate");
            // At 512 samples a second, 512 ECG points fill the buffer in one second. In that time
            // IMU at the default 52 gives about 52 points and heart rate at 120 gives about 2,
            // both inside the bounds below, and the chunk is not the last.
            assertEquals(512, ecg.size());
            assertTrue(imu.size() > 0 && imu.size() < 200);
            assertTrue(hr.size() > 0 && hr.size() < 50);
            assertFalse(last(session, 0));

            // All three streams start at the session timestamp, and each later point is offset by
            // index times the sample period, truncated to whole milliseconds. ECG index 100 at 512
            // is 100 × 1000 / 512 = 195.3, so 195 ms; IMU index 10 at 52 is 192 ms; heart-rate
            // points are one second apart.
            long anchor = Instant.parse(session.sessionTimestamp).toEpochMilli();
            assertEquals(anchor, time(ecg, 0));
            assertEquals(anchor, time(imu, 0));
            assertEquals(anchor, time(hr, 0));
            assertEquals(anchor + (long) (100 * 1000.0 / 512), time(ecg, 100));
            assertEquals(anchor + (long) (10 * 1000.0 / 52), time(imu, 10));
            if (hr.size() > 1) {
                assertEquals(anchor + 1000, time(hr, 1));
            }
        }
    }

    @Test
    public void aFullImuOrHeartRateBufferSendsTheOtherStreamsToo() throws Exception {
        // At IMU 416, 224 samples take about 0.54 s, while 240 beats a minute gives four
        // heart-rate readings a second, about two in that time. The IMU buffer therefore fills
        // first and sends the heart-rate points with it.
        sensor.heartRate = 240;
        try (GarvonoApiServer server = AppHost.apiServer()) {
            open(R.id.checkbox_imu, R.id.checkbox_heart_rate);
            choose(R.id.spinnerImuSampleRates, "416");
            GarvonoApiServer.Session session = recordFirstChunk(server);
            assertEquals(224, points(session, 0, "imu").size());
            assertTrue(points(session, 0, "heartRate").size() > 0);
        }
        // The reverse case: 1500 gives 25 readings a second, so 50 heart-rate points arrive in two
        // seconds, while IMU at 13 has only about 26 samples by then.
        sensor.heartRate = 1500;
        try (GarvonoApiServer server = AppHost.apiServer()) {
            open(R.id.checkbox_imu, R.id.checkbox_heart_rate);
            choose(R.id.spinnerImuSampleRates, "13");
            GarvonoApiServer.Session session = recordFirstChunk(server);
            assertEquals(50, points(session, 0, "heartRate").size());
            assertTrue(points(session, 0, "imu").size() > 0);
        }
    }

    @Test
    public void aFailedUploadLeavesAGapInTheSequenceWithoutBlockingLaterChunks() throws Exception {
        try (GarvonoApiServer server = AppHost.apiServer()) {
            open(R.id.checkbox_ecg);
            choose(R.id.spinnerSampleRates, "512");
            // The upload of sequence 0 is made to fail, so the session first appears on the server
            // with a later chunk.
            server.failUpload(0);
            AppHost.grant(Manifest.permission.POST_NOTIFICATIONS);
            activate();
            button(R.id.button_record).performClick();
            AppHost.waitFor("a chunk after the failed one", () -> !server.sessions.isEmpty());
            // A full buffer is sent whole; the last chunk needs samples that came after it.
            GraphView ecg = activity.findViewById(R.id.graphECG);
            double shown = ecg.getSeries().get(0).getHighestValueX();
            AppHost.waitFor("ECG data after that chunk", () -> ecg.getSeries().get(0).getHighestValueX() > shown);
            button(R.id.button_record).performClick();
            GarvonoApiServer.Session session = recordedSession(server);
            List<Integer> sequence = sequence(session);
            // Numbering continues past the failure, leaving a gap at 0, so the last key equals the
            // list size; with chunks 1, 2 and 3 the size is 3, and chunk 3 is flagged last.
            assertEquals(1, (int) sequence.get(0));
            assertEquals(sequence.size(), (int) sequence.get(sequence.size() - 1));
            assertTrue(last(session, sequence.size()));
        }
    }
}
