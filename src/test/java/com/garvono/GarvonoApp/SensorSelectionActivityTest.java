/*
 * Checks SensorSelectionActivity, where the streams to record are chosen. It shows the device id
 * and the sensor's battery level, enforces how the ECG, IMU, heart-rate, apnea and all checkboxes
 * affect one another, and starts ECGActivity with one boolean extra per stream. Two short tests
 * cover the battery text when the intent's serial matches no connected sensor and when no sensor
 * was connected through AppHost.
 */
package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ElnoroSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorSelectionActivityTest {

    private SensorSelectionActivity activity;

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertChecked(boolean ecg, boolean imu, boolean hr, boolean apnea, boolean all) {
        assertEquals(ecg, box(R.id.checkbox_ecg).isChecked());
        assertEquals(imu, box(R.id.checkbox_imu).isChecked());
        assertEquals(hr, box(R.id.checkbox_heart_rate).isChecked());
        assertEquals(apnea, box(R.id.checkbox_apnea).isChecked());
        assertEquals(all, box(R.id.checkbox_all).isChecked());
    }

    @Test
    public void selectionShowsTheDeviceIdAndBatteryKeepsTheCheckboxRulesAndStartsTheEcgScreen() {
        AppHost.newProcess();
        // ANDROID_ID is set before setup so the screen shows the MOBILE_ id built from it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ElnoroSensor sensor = new ElnoroSensor("Elnoro 000000000001", "000000000001", "AA:BB:CC:DD:EE:01", -60);
        sensor.batteryLevel = 64;
        Intent selection = AppHost.connectSensor(sensor);
        activity = Robolectric.buildActivity(SensorSelectionActivity.class, selection).setup().get();

        assertEquals("MOBILE_a1b2c3", text(R.id.device_id_textview));
        // The battery level arrives after setup, so it is awaited; a level of 64 shows as 64%.
        AppHost.waitFor("the battery level", () -> text(R.id.battery_level_textview).equals("64%"));

        // Apnea pulls in IMU and heart rate, and adding ECG completes the set, which ticks all by
        // itself. Unticking IMU then drops both apnea and all while ECG and heart rate stay
        // ticked, and all turns every box on and then off.
        box(R.id.checkbox_apnea).performClick();
        assertChecked(false, true, true, true, false);
        box(R.id.checkbox_ecg).performClick();
        assertChecked(true, true, true, true, true);
        box(R.id.checkbox_imu).performClick();
        assertChecked(true, false, true, false, false);
        box(R.id.checkbox_all).performClick();
        assertChecked(true, true, true, true, true);
        box(R.id.checkbox_all).performClick();
        assertChecked(false, false, false, false, false);

        // With nothing ticked, the start button only shows a toast.
        activity.findViewById(R.id.button_start).performClick();
        assertEquals("Por favor, selecciona al menos un sensor", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        box(R.id.checkbox_ecg).performClick();
        box(R.id.checkbox_heart_rate).performClick();
        activity.findViewById(R.id.button_start).performClick();
        Intent ecg = shadowOf(activity).getNextStartedActivity();
        assertEquals(ECGActivity.class.getName(), ecg.getComponent().getClassName());
        assertEquals(sensor.serial, ecg.getStringExtra("serial"));
        assertTrue(ecg.getBooleanExtra(SensorSelectionActivity.EXTRA_ECG_ENABLED, false));
        // Each default is the opposite of the expected value, so a missing extra fails these
        // checks.
        assertFalse(ecg.getBooleanExtra(SensorSelectionActivity.EXTRA_IMU_ENABLED, true));
        assertTrue(ecg.getBooleanExtra(SensorSelectionActivity.EXTRA_HR_ENABLED, false));
        assertFalse(ecg.getBooleanExtra(SensorSelectionActivity.EXTRA_APNEA_ENABLED, true));
    }

    @Test
    public void theBatteryOfASensorNoLongerConnectedIsNotAvailable() {
        AppHost.newProcess();
        AppHost.connectSensor(new ElnoroSensor("Elnoro 000000000001", "000000000001", "AA:BB:CC:DD:EE:01", -60));
        // This serial differs from the connected sensor's, so the battery lookup finds no device
        // and shows No disponible.
        Intent intent = new Intent().putExtra("serial", "000000000009");
        activity = Robolectric.buildActivity(SensorSelectionActivity.class, intent).setup().get();
        AppHost.waitFor("the battery error", () -> text(R.id.battery_level_textview).equals("No disponible"));
    }

    @Test
    public void withoutMdsTheBatteryShowsAConnectionError() {
        AppHost.newProcess();
        Intent intent = new Intent().putExtra("serial", "000000000001");
        // No sensor was connected through AppHost in this process, and the connection error is
        // already shown once setup returns, with no wait.
        activity = Robolectric.buildActivity(SensorSelectionActivity.class, intent).setup().get();
        assertEquals("Error de Conexión", text(R.id.battery_level_textview));
    }
}
