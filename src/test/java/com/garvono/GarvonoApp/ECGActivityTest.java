package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ElnoroSensor;

@RunWith(RobolectricTestRunner.class)
public class ECGActivityTest {

    private ElnoroSensor sensor;
    private ECGActivity activity;

    @Before
    public void connect() {
        AppHost.newProcess();
        sensor = new ElnoroSensor("Elnoro 000000000001", "000000000001", "AA:BB:CC:DD:EE:01", -60);
    }

    /** Connects, chooses the streams on the selection screen and opens the ECG screen it starts. */
    private ECGActivity open(int... checkboxes) {
        Intent selection = AppHost.connectSensor(sensor);
        SensorSelectionActivity chooser = Robolectric.buildActivity(SensorSelectionActivity.class, selection).setup().get();
        for (int id : checkboxes) {
            ((CheckBox) chooser.findViewById(id)).performClick();
        }
        chooser.findViewById(R.id.button_start).performClick();
        activity = Robolectric.buildActivity(ECGActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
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
        AppHost.waitFor("the ECG rates", () -> button(R.id.button_activate).isEnabled());
        Spinner ecgRates = activity.findViewById(R.id.spinnerSampleRates);
        assertEquals(ElnoroSensor.ECG_RATES.length, ecgRates.getAdapter().getCount());
        assertEquals("200", ecgRates.getSelectedItem());
        assertEquals("52", ((Spinner) activity.findViewById(R.id.spinnerImuSampleRates)).getSelectedItem());
        assertFalse(button(R.id.button_record).isEnabled());

        button(R.id.button_activate).performClick();
        assertEquals("Desactivar", button(R.id.button_activate).getText().toString());
        assertTrue(button(R.id.button_record).isEnabled());
        GraphView ecg = activity.findViewById(R.id.graphECG);
        GraphView imu = activity.findViewById(R.id.graphIMU);
        AppHost.waitFor("heart rate, ECG and IMU data", () -> text(R.id.textViewHR).equals("62")
                && !ecg.getSeries().get(0).isEmpty() && !imu.getSeries().get(2).isEmpty());
        assertEquals("968", text(R.id.textViewIBI));
        assertEquals(9.81, Double.parseDouble(text(R.id.textViewAccZ)), 0.06);
        assertEquals(0.0, Double.parseDouble(text(R.id.textViewAccX)), 0.41);
        assertEquals(1500, ecg.getSeries().get(0).getHighestValueY(), 100);

        button(R.id.button_activate).performClick();
        assertEquals("Activar", button(R.id.button_activate).getText().toString());
        AppHost.run(300);
        long ecgSent = sensor.sent.get("ecg").get();
        long hrSent = sensor.sent.get("hr").get();
        long imuSent = sensor.sent.get("imu").get();
        AppHost.run(1200);
        assertEquals(ecgSent, sensor.sent.get("ecg").get());
        assertEquals(hrSent, sensor.sent.get("hr").get());
        assertEquals(imuSent, sensor.sent.get("imu").get());
    }
}
