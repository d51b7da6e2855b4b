/*
 * Lets the user pick which sensor streams to record for a connected device, then opens ECGActivity
 * with the device serial and one boolean extra per sensor. The checkbox listeners share the
 * isProgrammaticallyChanging flag. It is set around every setChecked call made from code, so those
 * changes do not trigger the dependency rules again. Apnea requires both IMU and HR, and the "all"
 * box mirrors whether all four boxes are checked. At creation the screen also asks the shared Mds
 * instance for the battery level and writes the result, or an error text, into a TextView.
 */
package com.garvono.GarvonoApp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsResponseListener;

public class SensorSelectionActivity extends AppCompatActivity {

    private static final String LOG_TAG = SensorSelectionActivity.class.getSimpleName();
    /**
     * Intent extra keys under which the start button passes each checkbox state to ECGActivity.
     */
    public static final String EXTRA_ECG_ENABLED = "ecg_enabled";
    public static final String EXTRA_IMU_ENABLED = "imu_enabled";
    public static final String EXTRA_HR_ENABLED = "hr_enabled";
    public static final String EXTRA_APNEA_ENABLED = "apnea_enabled";

    public static final String SCHEME_PREFIX = "selrozo://";
    public static final String SERIAL = "serial";
    public static final String URI_GET_BATTERY_LEVEL = "/System/Energy/Level";

    private String connectedSerial;
    private CheckBox ecgCheckbox, imuCheckbox, hrCheckbox, apneaCheckbox, allCheckbox;

    // Suppresses listener reactions while checkboxes are being updated from code
    private boolean isProgrammaticallyChanging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The serial comes from the launching intent and is used both in the battery URI and as
        // the extra forwarded to ECGActivity.
        connectedSerial = getIntent().getStringExtra(SERIAL);
        TextView deviceIdTextView = findViewById(R.id.device_id_textview);
        deviceIdTextView.setText(DeviceIdManager.getDeviceId(this));

        ecgCheckbox = findViewById(R.id.checkbox_ecg);
        imuCheckbox = findViewById(R.id.checkbox_imu);
        hrCheckbox = findViewById(R.id.checkbox_heart_rate);
        apneaCheckbox = findViewById(R.id.checkbox_apnea);
        allCheckbox = findViewById(R.id.checkbox_all);

        setupCheckboxListeners();

        Button startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(v -> {
            // Apnea is not tested here because checking it also checks IMU and HR, so any
            // selection that includes apnea already passes this test.
            if (!ecgCheckbox.isChecked() && !imuCheckbox.isChecked() && !hrCheckbox.isChecked()) {
                Toast.makeText(this, "Por favor, selecciona al menos un sensor", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ECGActivity.class);
            intent.putExtra(SERIAL, connectedSerial);
            intent.putExtra(EXTRA_ECG_ENABLED, ecgCheckbox.isChecked());
            intent.putExtra(EXTRA_IMU_ENABLED, imuCheckbox.isChecked());
            intent.putExtra(EXTRA_HR_ENABLED, hrCheckbox.isChecked());
            intent.putExtra(EXTRA_APNEA_ENABLED, apneaCheckbox.isChecked());
            startActivity(intent);
        });

        getBatteryLevel();
    }

    private void setupCheckboxListeners() {
        CompoundButton.OnCheckedChangeListener individualListener = (buttonView, isChecked) -> {
            // Changes made from code are ignored, so only user clicks recompute the "all" box.
            if (isProgrammaticallyChanging) return;
            updateAllCheckboxState();
        };

        ecgCheckbox.setOnCheckedChangeListener(individualListener);

        // Apnea depends on IMU and HR: unchecking either unchecks apnea
        CompoundButton.OnCheckedChangeListener dependencyListener = (buttonView, isChecked) -> {
            if (isProgrammaticallyChanging) return;
            if (!isChecked) {
                // With the flag set, unchecking apnea here does not run apnea's own listener.
                isProgrammaticallyChanging = true;
                apneaCheckbox.setChecked(false);
                isProgrammaticallyChanging = false;
            }
            updateAllCheckboxState();
        };
        imuCheckbox.setOnCheckedChangeListener(dependencyListener);
        hrCheckbox.setOnCheckedChangeListener(dependencyListener);

        apneaCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isProgrammaticallyChanging) return;
            if (isChecked) {
                // With the flag set, the dependencyListener does not run for IMU and HR while they
                // are forced on.
                isProgrammaticallyChanging = true;
                imuCheckbox.setChecked(true);
                hrCheckbox.setChecked(true);
                isProgrammaticallyChanging = false;
            }
            updateAllCheckboxState();
        });

        allCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isProgrammaticallyChanging) return;
            // Without the flag, each of the four child listeners would apply its dependency rules
            // and recompute the "all" box partway through this loop.
            isProgrammaticallyChanging = true;
            ecgCheckbox.setChecked(isChecked);
            imuCheckbox.setChecked(isChecked);
            hrCheckbox.setChecked(isChecked);
            apneaCheckbox.setChecked(isChecked);
            isProgrammaticallyChanging = false;
        });
    }

    /**
     * The "all" box ends up checked only when all four sensors are checked. The flag stops its
     * listener from pushing that value back onto the four boxes.
     */
    private void updateAllCheckboxState() {
        boolean allAreChecked = ecgCheckbox.isChecked() && imuCheckbox.isChecked() && hrCheckbox.isChecked() && apneaCheckbox.isChecked();
        isProgrammaticallyChanging = true;
        allCheckbox.setChecked(allAreChecked);
        isProgrammaticallyChanging = false;
    }

    private void getBatteryLevel() {
        // This reads the Mds instance held statically by MainActivity. When it is null, the
        // battery label shows a connection error instead of making a request.
        Mds mds = MainActivity.mMds;
        if (mds == null) {
            Log.e(LOG_TAG, "Mds instance is null. Cannot get battery level.");
            TextView batteryLevelTextView = findViewById(R.id.battery_level_textview);
            batteryLevelTextView.setText("Error de Conexión");
            return;
        }
        String batteryUri = SCHEME_PREFIX + connectedSerial + URI_GET_BATTERY_LEVEL;
        mds.get(batteryUri, null, new MdsResponseListener() {
            @Override
            public void onSuccess(String data) {
                Log.d(LOG_TAG, "Battery level onSuccess: " + data);
                Gson gson = new Gson();
                // A body of {"Content":87} parses to level 87 and is shown as "87%". When parsing
                // yields null, the label reads "No disponible".
                BatteryResponse batteryResponse = gson.fromJson(data, BatteryResponse.class);
                TextView batteryLevelTextView = findViewById(R.id.battery_level_textview);
                if (batteryResponse != null) {
                    batteryLevelTextView.setText(batteryResponse.level + "%");
                } else {
                    batteryLevelTextView.setText("No disponible");
                }
            }
            @Override
            public void onError(MdsException e) {
                Log.e(LOG_TAG, "getBatteryLevel onError: ", e);
                TextView batteryLevelTextView = findViewById(R.id.battery_level_textview);
                batteryLevelTextView.setText("No disponible");
            }
        });
    }

    /**
     * Maps the JSON key Content to level. If that key is absent, level keeps its default of 0.
     */
    private static class BatteryResponse {
        @SerializedName("Content")
        public int level;
    }
}
