/*
 * Displays live ECG, accelerometer and heart-rate data streamed from a connected sensor through
 * the MDS library, and can record that data as chunks uploaded to a remote API. The launching
 * intent chooses which streams are used, which decides both the views shown and the subscriptions
 * the Activate button opens. When ECG is selected, the Activate button is enabled from code only
 * after the device reports its supported ECG rates. Each notification listener parses JSON with
 * Gson, plots the samples into a three-second scrolling graph and, while recording, passes them to
 * the inner SessionRecorder. The recorder gives each sample a wall-clock time, buffers the three
 * streams, sends them in numbered chunks, and after the final chunk can request an apnea diagnosis
 * and open the status screen.
 */
package com.garvono.GarvonoApp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.elnoro.mds.Mds;
import com.elnoro.mds.MdsException;
import com.elnoro.mds.MdsNotificationListener;
import com.elnoro.mds.MdsResponseListener;
import com.elnoro.mds.MdsSubscription;
import com.garvono.GarvonoApp.data.AppConfig;
import com.garvono.GarvonoApp.data.CompleteUploadRequest;
import com.garvono.GarvonoApp.data.CompleteUploadResponse;
import com.garvono.GarvonoApp.data.DataUploadManager;
import com.garvono.GarvonoApp.data.UploadResponse;
import com.garvono.GarvonoApp.data.GarvonoApiService;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Owns the graphs, the sensor subscriptions and at most one SessionRecorder at a time. The Record
 * button works only while the activity is activated.
 */
public class ECGActivity extends AppCompatActivity {

    // Sesión
    String connectedSerial;

    // Constantes
    private static final String LOG_TAG = ECGActivity.class.getSimpleName();
    /**
     * Resource paths appended to the serial. The ECG and IMU roots take the sample rate as a
     * suffix, e.g. serial + "/Meas/ECG/" + 200.
     */
    public static final String URI_MEAS_HR              = "/Meas/HR";
    public static final String URI_ECG_ROOT             = "/Meas/ECG/";
    public static final String URI_MEAS_IMU_ROOT        = "/Meas/IMU6/";
    /**
     * The scheme prefix is used only for the one-off GET of ECG info. Subscriptions instead send a
     * JSON contract with the serial-based path to the event-listener URI.
     */
    public static final String SCHEME_PREFIX            = "selrozo://";
    public static final String URI_ECG_INFO             = "/Meas/ECG/Info";
    public static final String URI_EVENTLISTENER        = "selrozo://MDS/EventListener";
    /**
     * Intent extra key for the device serial read in onCreate.
     */
    public static final String SERIAL                   = "serial";
    /**
     * Used only to preselect a spinner entry, so it takes effect only if the device lists this
     * rate.
     */
    private static final int DEFAULT_SAMPLE_RATE = 200;
    private static final int DEFAULT_IMU_SAMPLE_RATE = 52;
    /**
     * Width of both graph windows in seconds. It also sets the point cap (rate × 3) and the count
     * of horizontal labels (4).
     */
    private static final int GRAPH_TIME_WINDOW_S = 3;

    /**
     * Static handle to the live activity. It is set first in onCreate and cleared in onDestroy, so
     * it is null whenever no instance is alive.
     */
    static ECGActivity s_INSTANCE = null;

    // Gráficos
    private LineGraphSeries<DataPoint> mSeriesECG;
    private LineGraphSeries<DataPoint> mSeriesAccX;
    private LineGraphSeries<DataPoint> mSeriesAccY;
    private LineGraphSeries<DataPoint> mSeriesAccZ;
    private TextView mTextViewAccX;
    private TextView mTextViewAccY;
    private TextView mTextViewAccZ;

    // Sensores
    private MdsSubscription mIMUSubscription;
    private MdsSubscription mHRSubscription;
    private MdsSubscription mECGSubscription;
    /**
     * Read from the spinners each time a subscription is enabled. The recorder divides by these
     * rates to space sample timestamps, so they must match the open subscriptions.
     */
    private int ecgSampleRate = DEFAULT_SAMPLE_RATE;
    private int imuSampleRate = DEFAULT_IMU_SAMPLE_RATE;
    private Spinner mSpinnerSampleRates;
    private Spinner mSpinnerImuSampleRates ;
    // Control
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Toggled by the Activate button; true while the selected subscriptions are meant to be open.
     */
    private boolean isActivated = false;
    private Button mButtonActivate;
    private Button mButtonRecord;
    private ArrayAdapter<String> mSpinnerAdapter;
    private ArrayAdapter<String> mSpinnerImuAdapter;
    /**
     * Filled from the device's reported ECG rates. It starts empty, so the ECG spinner has no
     * items until fetchECGInfo succeeds.
     */
    private final List<String> mSpinnerRates = new ArrayList<>();
    /**
     * IMU rates are fixed strings. The default 52 is looked up by its text, so it must stay in
     * this list for the preselection to find it.
     */
    private final List<String> mSpinnerImuRates = new ArrayList<>(Arrays.asList("13", "26", "52", "104", "208", "416", "512"));

    // Grabación
    private SessionRecorder mSessionRecorder;
    /**
     * Flipped by the Record button before start or stop runs. The permission callback resets it
     * when the permission is denied.
     */
    private boolean isRecording = false;
    private Chronometer mChronometer;
    private View mRecContainer;
    private View heartDataContainer;

    // Modos de Apnea
    private boolean hrEnabled;
    private boolean ecgEnabled;
    private boolean imuEnabled;
    private boolean apneaDiagnosisRequested;

    // Tiempo
    private long startTime = 0;

    // Acceso a MDS
    private Mds getMDS() { return MainActivity.mMds; }


    // -------------------------------------------------------------------------
    // Ciclo de vida
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the static handle is available during creation.
        s_INSTANCE = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg);

        // Registered during onCreate because result launchers must be registered before the
        // activity starts. A grant resumes recording; a denial undoes the Record toggle.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    proceedWithRecording();
                } else {
                    isRecording = false;
                    Toast.makeText(this, "El permiso de notificación es necesario para la grabación en segundo plano.", Toast.LENGTH_LONG).show();
                }
            });

        // Missing extras default to false, so an intent without them shows no streams.
        ecgEnabled = getIntent().getBooleanExtra(SensorSelectionActivity.EXTRA_ECG_ENABLED, false);
        imuEnabled = getIntent().getBooleanExtra(SensorSelectionActivity.EXTRA_IMU_ENABLED, false);
        hrEnabled = getIntent().getBooleanExtra(SensorSelectionActivity.EXTRA_HR_ENABLED, false);
        apneaDiagnosisRequested = getIntent().getBooleanExtra(SensorSelectionActivity.EXTRA_APNEA_ENABLED, false);

        mRecContainer = findViewById(R.id.rec_container);
        mChronometer = findViewById(R.id.chronometer);
        heartDataContainer = findViewById(R.id.heart_data_container);

        View ecgGraphTitle = findViewById(R.id.ecg_graph_title);
        GraphView graphECG = findViewById(R.id.graphECG);
        View imuGraphTitle = findViewById(R.id.imu_graph_title);
        GraphView graphIMU = findViewById(R.id.graphIMU);
        View linearLayoutIMU = findViewById(R.id.linearLayoutIMU);
        mSpinnerSampleRates = findViewById(R.id.spinnerSampleRates);
        mSpinnerImuSampleRates = findViewById(R.id.spinnerImuSampleRates);

        // Only the views are hidden; the series and formatters below are still built for hidden
        // graphs.
        if (!hrEnabled) {
            heartDataContainer.setVisibility(View.GONE);
        }

        if (!ecgEnabled) {
            ecgGraphTitle.setVisibility(View.GONE);
            graphECG.setVisibility(View.GONE);
            mSpinnerSampleRates.setVisibility(View.GONE);
        }

        if (!imuEnabled) {
            imuGraphTitle.setVisibility(View.GONE);
            graphIMU.setVisibility(View.GONE);
            linearLayoutIMU.setVisibility(View.GONE);
            mSpinnerImuSampleRates.setVisibility(View.GONE);
        }

        mButtonActivate = findViewById(R.id.button_activate);
        mButtonRecord = findViewById(R.id.button_record);
        // The Activate handler enables and disables this button, so recording can begin only while
        // subscriptions are active.
        mButtonRecord.setEnabled(false);
        mButtonActivate.setOnClickListener(v -> {
            // Activation opens one subscription per selected stream, using the rates selected at
            // that moment; deactivation closes them.
            isActivated = !isActivated;
            if (isActivated) {
                mButtonActivate.setText("Desactivar");
                mButtonRecord.setEnabled(true);
                // Reset so the first notification of the new session restarts both graph timelines
                // at zero.
                startTime = 0;
                if(ecgEnabled){
                    enableECGSubscription();
                }
                if(imuEnabled){
                    enableIMUSubscription();
                }
                if(hrEnabled) {
                    enableHRSubscription();
                }

            } else {
                mButtonActivate.setText("Activar");
                mButtonRecord.setEnabled(false);
                // ECG and IMU are unsubscribed without checking their flags, because their methods
                // do nothing when no subscription is held.
                unsubscribeECG();
                unsubscribeIMU();
                if(hrEnabled) {
                    unsubscribeHR();
                }
            }
        });

        mButtonRecord.setOnClickListener(v -> {
            // The flag is flipped first. startRecording can still leave it false after a denial,
            // and stopRecording expects it to be false already.
            isRecording = !isRecording;
            if (isRecording) {
                startRecording();
            } else {
                stopRecording();
            }
        });

        mTextViewAccX = findViewById(R.id.textViewAccX);
        mTextViewAccY = findViewById(R.id.textViewAccY);
        mTextViewAccZ = findViewById(R.id.textViewAccZ);

        TextView labelAccX = findViewById(R.id.textViewAccXLabel);
        labelAccX.setTextColor(Color.RED);
        TextView labelAccY = findViewById(R.id.textViewAccYLabel);
        labelAccY.setTextColor(Color.GREEN);
        TextView labelAccZ = findViewById(R.id.textViewAccZLabel);
        labelAccZ.setTextColor(ContextCompat.getColor(this, R.color.graph_blue));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Read before fetchECGInfo runs at the end of onCreate, which needs it for the info URI.
        connectedSerial = getIntent().getStringExtra(SERIAL);

        mSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mSpinnerRates);
        mSpinnerSampleRates.setAdapter(mSpinnerAdapter);

        mSpinnerImuAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mSpinnerImuRates);
        mSpinnerImuSampleRates.setAdapter(mSpinnerImuAdapter);
        // Preselects "52"; getPosition matches the entry by string equality.
        mSpinnerImuSampleRates.setSelection(mSpinnerImuAdapter.getPosition(String.valueOf(DEFAULT_IMU_SAMPLE_RATE)));

        // X values are seconds. For example, 75.4 rounds to 75 and prints "01:15"; minutes wrap at
        // 60.
        DefaultLabelFormatter labelFormatter = new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    long seconds = Math.round(value);
                    return String.format(Locale.getDefault(), "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(seconds * 1000) % 60,
                            TimeUnit.MILLISECONDS.toSeconds(seconds * 1000) % 60);
                }
                return super.formatLabel(value, isValueX);
            }
        };

        // Y labels are shown in thousands, using integer division that truncates toward zero. For
        // example, 1500 prints "1K", -1500 prints "-1K" and 500 prints "0K"; only an exact zero
        // prints "0".
        DefaultLabelFormatter ecgLabelFormatter = new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return labelFormatter.formatLabel(value, true);
                } else {
                    if (value == 0) {
                        return "0";
                    }
                    return ((int) (value / 1000)) + "K";
                }
            }
        };

        // Configuración del gráfico de ECG
        mSeriesECG = new LineGraphSeries<>();
        graphECG.addSeries(mSeriesECG);

        // Fixed 0..3 s window. appendData with scrolling moves it forward as new points arrive.
        graphECG.getViewport().setXAxisBoundsManual(true);
        graphECG.getViewport().setMinX(0);
        graphECG.getViewport().setMaxX(GRAPH_TIME_WINDOW_S);
        graphECG.getViewport().setYAxisBoundsManual(true);
        // Fixed Y range of ±2000; the axis does not rescale to the incoming data.
        graphECG.getViewport().setMinY(-2000);
        graphECG.getViewport().setMaxY(2000);

        graphECG.getGridLabelRenderer().setLabelFormatter(ecgLabelFormatter);
        graphECG.getGridLabelRenderer().setNumHorizontalLabels(GRAPH_TIME_WINDOW_S + 1); // 3s -> 4 etiquetas (0,1,2,3)
        graphECG.getGridLabelRenderer().setNumVerticalLabels(5);
        graphECG.getGridLabelRenderer().setHumanRounding(false);
        graphECG.getGridLabelRenderer().setHorizontalLabelsVisible(false); // Ocultar etiquetas en ECG
        graphECG.getGridLabelRenderer().setLabelVerticalWidth(100);
        graphECG.getGridLabelRenderer().setVerticalLabelsAlign(Paint.Align.RIGHT);

        // Inicialización de las series del gráfico IMU
        mSeriesAccX = new LineGraphSeries<>();
        mSeriesAccX.setColor(Color.RED);
        mSeriesAccX.setTitle("X");

        mSeriesAccY = new LineGraphSeries<>();
        mSeriesAccY.setColor(Color.GREEN);
        mSeriesAccY.setTitle("Y");

        mSeriesAccZ = new LineGraphSeries<>();
        mSeriesAccZ.setColor(ContextCompat.getColor(this, R.color.graph_blue));
        mSeriesAccZ.setTitle("Z");

        graphIMU.addSeries(mSeriesAccX);
        graphIMU.addSeries(mSeriesAccY);
        graphIMU.addSeries(mSeriesAccZ);

        // Accelerometer Y range is fixed at ±20.
        graphIMU.getViewport().setYAxisBoundsManual(true);
        graphIMU.getViewport().setMinY(-20);
        graphIMU.getViewport().setMaxY(20);

        // The legend is hidden. The coloured text labels set above use the same red, green and
        // blue as the three series.
        graphIMU.getLegendRenderer().setVisible(false);
        graphIMU.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);

        graphIMU.getGridLabelRenderer().setLabelFormatter(labelFormatter);
        graphIMU.getGridLabelRenderer().setNumHorizontalLabels(GRAPH_TIME_WINDOW_S + 1); // 3s -> 4 etiquetas (0,1,2,3)
        graphIMU.getGridLabelRenderer().setNumVerticalLabels(5);
        graphIMU.getGridLabelRenderer().setHumanRounding(false);
        graphIMU.getGridLabelRenderer().setHorizontalLabelsVisible(false); // <-- Ocultar etiquetas
        graphIMU.getGridLabelRenderer().setLabelVerticalWidth(100);
        graphIMU.getGridLabelRenderer().setVerticalLabelsAlign(Paint.Align.RIGHT);

        graphIMU.getViewport().setXAxisBoundsManual(true);
        graphIMU.getViewport().setMinX(0);
        graphIMU.getViewport().setMaxX(GRAPH_TIME_WINDOW_S);

        // With ECG selected, the only code here that enables Activate is fetchECGInfo's success. A
        // subscription needs the ECG spinner to hold a rate it can parse.
        if (ecgEnabled) {
            fetchECGInfo();
        } else {
            mButtonActivate.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy(){
        Log.d(LOG_TAG, "onDestroy()");
        // Stopping first lets the recorder send its final chunk before the subscriptions that feed
        // it are closed.
        if (isRecording) {
            stopRecording();
        }
        unsubscribeAll();
        // Cleared so the static field does not keep a destroyed activity.
        s_INSTANCE = null;
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Lógica de Grabación
    // -------------------------------------------------------------------------

    private void startRecording() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions go
        // straight to recording. On denial the launcher callback clears the flag, shows a toast
        // and recording does not start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 notification permission needs no runtime request, so those versions
            // skip the check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                proceedWithRecording();
            }
        } else {
            proceedWithRecording();
        }
    }

    /**
     * Reached from the click or from the permission grant. Activate is disabled here so
     * subscriptions and rates cannot change while the recorder spaces timestamps by them.
     */
    private void proceedWithRecording() {
        Intent serviceIntent = new Intent(this, RecordingService.class);
        ContextCompat.startForegroundService(this, serviceIntent);
        mButtonRecord.setText(R.string.stop_button_text);
        mButtonActivate.setEnabled(false);
        mRecContainer.setVisibility(View.VISIBLE);
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        // A fresh recorder per recording restarts the time anchor, the sample counters and the
        // chunk sequence numbers.
        mSessionRecorder = new SessionRecorder(apneaDiagnosisRequested);
        Toast.makeText(this, "Iniciando grabación", Toast.LENGTH_SHORT).show();
    }

    private void stopRecording() {
        // Returns only when neither the flag nor a recorder shows a recording. After a Record
        // click the flag is already false, so the recorder check decides.
        if (!isRecording && mSessionRecorder == null) return;

        Intent serviceIntent = new Intent(this, RecordingService.class);
        stopService(serviceIntent);

        mButtonRecord.setText(R.string.record_button_text);
        mButtonActivate.setEnabled(true);
        mRecContainer.setVisibility(View.GONE);
        mChronometer.stop();

        // Nulling the recorder after finishSaving stops the listeners from appending to it.
        if (mSessionRecorder != null) {
            mSessionRecorder.finishSaving(); // Sends the final chunk
            mSessionRecorder = null;
        }
    }

    // -------------------------------------------------------------------------
    // Lógica de Sensores
    // -------------------------------------------------------------------------

    private void fetchECGInfo() {
        String uri = SCHEME_PREFIX + connectedSerial  + URI_ECG_INFO;
        getMDS().get(uri, null, new MdsResponseListener() {
            @Override
            public void onSuccess(String data) {
                Log.i(LOG_TAG, "ECG info succesful: " + data);
                // Expects content.availableSampleRates. The rates are stored as strings, so
                // enableECGSubscription parses the selected one back to an int.
                ECGInfoResponse infoResponse = (new Gson()).fromJson(data, ECGInfoResponse.class);
                mSpinnerRates.clear();
                for (int sampleRateValue : infoResponse.content.availableSampleRates) {
                    mSpinnerRates.add("" + sampleRateValue);
                }
                mSpinnerAdapter.notifyDataSetChanged();
                // Preselects 200 if the device listed it.
                mSpinnerSampleRates.setSelection(mSpinnerAdapter.getPosition(String.valueOf(DEFAULT_SAMPLE_RATE)));
                mButtonActivate.setEnabled(true);
            }

            @Override
            public void onError(MdsException e) {
                // Errors are only logged, and nothing here enables the Activate button.
                Log.e(LOG_TAG, "ECG info returned error: " + e);
            }
        });
    }

    private void enableHRSubscription() {
        // Closes any previous HR subscription so repeated activation never holds two.
        unsubscribeHR();
        // Contract JSON, e.g. {"Uri":"<serial>/Meas/HR"}.
        String strContract = "{\"Uri\":\"" + connectedSerial + URI_MEAS_HR + "\"}";
        Log.d(LOG_TAG, strContract);
        mHRSubscription = getMDS().subscribe(URI_EVENTLISTENER, strContract, new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
                HRResponse hrResponse = (new Gson()).fromJson(data, HRResponse.class);
                if (hrResponse != null) {
                    // The average is truncated for display, so 72.8 shows as 72; the recorder
                    // receives the unrounded value.
                    int hr = (int) hrResponse.body.average;
                    TextView textViewHR = findViewById(R.id.textViewHR);
                    textViewHR.setText(String.valueOf(hr));

                    TextView textViewIBI = findViewById(R.id.textViewIBI);
                    // Shows the latest RR interval in the notification, or "--" when the array is
                    // empty; in that case the recorder is given -1.
                    String ibiText = hrResponse.body.rrData.length > 0 ? String.valueOf(hrResponse.body.rrData[hrResponse.body.rrData.length - 1]) : "--";
                    textViewIBI.setText(ibiText);

                    if (isRecording && mSessionRecorder != null) {
                        mSessionRecorder.appendHrData(hrResponse.body.average, hrResponse.body.rrData.length > 0 ? hrResponse.body.rrData[hrResponse.body.rrData.length - 1] : -1, hrResponse.timestamp);
                    }
                }
            }
            @Override
            public void onError(MdsException error) {
                Log.e(LOG_TAG, "HRSubscription onError(): ", error);
                // An error closes the subscription but leaves isActivated true. The user has to
                // toggle Activate off and on again to resubscribe.
                unsubscribeHR();
            }
        });
    }

    private void enableECGSubscription() {
        // The old subscription is closed and the series cleared, so points from an earlier session
        // do not sit before the new timeline.
        unsubscribeECG();
        if (mSeriesECG != null) {
            mSeriesECG.resetData(new DataPoint[0]);
        }

        // Spinner items are strings; concatenating with "" turns the selected item into text that
        // can be parsed.
        ecgSampleRate = Integer.parseInt("" + mSpinnerSampleRates.getSelectedItem());
        // Cap on the points kept, e.g. 200 Hz × 3 s = 600, which fills exactly one visible window.
        final int MAX_ECG_DATA_POINTS = ecgSampleRate * GRAPH_TIME_WINDOW_S;
        String strContract = "{\"Uri\":\"" + connectedSerial + URI_ECG_ROOT + ecgSampleRate + "\"}";
        Log.d(LOG_TAG, strContract);

        GraphView graph = findViewById(R.id.graphECG);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(GRAPH_TIME_WINDOW_S);

        mECGSubscription = getMDS().subscribe(URI_EVENTLISTENER, strContract, new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
                ECGResponse ecgResponse = (new Gson()).fromJson(data, ECGResponse.class);
                if(ecgResponse != null) {
                    // Inicializar tiempo de inicio al recibir el primer dato
                    if (startTime == 0) {
                        // Shared with the IMU listener: whichever stream notifies first after
                        // activation sets the zero point.
                        startTime = ecgResponse.body.timestamp;
                    }

                    // Samples are handed to the recorder in the notification callback, before
                    // plotting is posted to the UI thread.
                    if (isRecording && mSessionRecorder != null) {
                        mSessionRecorder.appendEcgData(ecgResponse.body.samples, ecgResponse.body.timestamp);
                    }

                    runOnUiThread(() -> {
                        // Example: with rate 200 and a notification 500 after startTime, the
                        // offset is 0.5 and sample 4 plots at 0.5 + 4/200 = 0.52.
                        double timeOffset = (ecgResponse.body.timestamp - startTime) / 1000.0;
                        for(int i = 0; i < ecgResponse.body.samples.length; i++) {
                            double xValue = (i / (double)ecgSampleRate) + timeOffset;
                            try {
                                // true scrolls to the newest point. The try keeps one rejected
                                // point from dropping the rest of the batch.
                                mSeriesECG.appendData(new DataPoint(xValue, ecgResponse.body.samples[i]), true, MAX_ECG_DATA_POINTS);
                            } catch (IllegalArgumentException e) {
                                Log.e(LOG_TAG, "GraphView error ", e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(MdsException error) {
                Log.e(LOG_TAG, "onError(): ", error);
                // An error closes the ECG subscription; the button states stay unchanged.
                unsubscribeECG();
            }
        });
    }

    private void enableIMUSubscription() {
        unsubscribeIMU();

        // The series are created in onCreate, so they are present whenever this runs from the
        // Activate button.
        if (mSeriesAccX != null) {
            mSeriesAccX.resetData(new DataPoint[0]);
            mSeriesAccY.resetData(new DataPoint[0]);
            mSeriesAccZ.resetData(new DataPoint[0]);
        }
        if (mTextViewAccX != null) {
            mTextViewAccX.setText("--");
            mTextViewAccY.setText("--");
            mTextViewAccZ.setText("--");
        }

        // Same derivation as ECG: e.g. 52 Hz gives a cap of 52 × 3 = 156 points.
        imuSampleRate = Integer.parseInt("" + mSpinnerImuSampleRates.getSelectedItem());
        final int MAX_IMU_DATA_POINTS = imuSampleRate * GRAPH_TIME_WINDOW_S;
        String strContract = "{\"Uri\":\"" + connectedSerial + URI_MEAS_IMU_ROOT + imuSampleRate + "\"}";
        Log.d(LOG_TAG, strContract);

        GraphView imuGraph = findViewById(R.id.graphIMU);
        imuGraph.getViewport().setMinX(0);
        imuGraph.getViewport().setMaxX(GRAPH_TIME_WINDOW_S);

        mIMUSubscription = getMDS().subscribe(URI_EVENTLISTENER, strContract, new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
                IMUResponse imuResponse = (new Gson()).fromJson(data, IMUResponse.class);
                // Empty batches are skipped entirely, so the last-sample readout below always has
                // an element to read.
                if(imuResponse != null && imuResponse.body.arrayAcc.length > 0) {
                    if (startTime == 0) {
                        startTime = imuResponse.body.timestamp;
                    }

                    if (isRecording && mSessionRecorder != null) {
                        mSessionRecorder.appendImuData(imuResponse.body.arrayAcc, imuResponse.body.timestamp);
                    }

                    runOnUiThread(() -> {
                        // The text readout shows only the newest sample of the batch, with two
                        // decimals in the device locale.
                        IMUResponse.Array lastSample = imuResponse.body.arrayAcc[imuResponse.body.arrayAcc.length - 1];
                        mTextViewAccX.setText(String.format(Locale.getDefault(),"%.2f", lastSample.x));
                        mTextViewAccY.setText(String.format(Locale.getDefault(),"%.2f", lastSample.y));
                        mTextViewAccZ.setText(String.format(Locale.getDefault(),"%.2f", lastSample.z));

                        double timeOffset = (imuResponse.body.timestamp - startTime) / 1000.0;
                        for (int i = 0; i < imuResponse.body.arrayAcc.length; i++) {
                            // Same spacing as ECG but at the IMU rate; e.g. sample 2 at 52 Hz
                            // plots 2/52 ≈ 0.038 s after the offset.
                            double xValue = (i / (double)imuSampleRate) + timeOffset;
                            try {
                                IMUResponse.Array sample = imuResponse.body.arrayAcc[i];
                                mSeriesAccX.appendData(new DataPoint(xValue, sample.x), true, MAX_IMU_DATA_POINTS);
                                mSeriesAccY.appendData(new DataPoint(xValue, sample.y), true, MAX_IMU_DATA_POINTS);
                                mSeriesAccZ.appendData(new DataPoint(xValue, sample.z), true, MAX_IMU_DATA_POINTS);
                            } catch (IllegalArgumentException e) {
                                Log.e(LOG_TAG, "IMU GraphView error ", e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(MdsException error) {
                Log.e(LOG_TAG, "IMUSubscription onError(): ", error);
                // The IMU subscription is closed on error; activation state is not changed.
                unsubscribeIMU();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Gestión de Suscripciones
    // -------------------------------------------------------------------------

    private void unsubscribeECG() {
        // Each unsubscribe method nulls its field, so calling it again, or before any subscription
        // exists, does nothing.
        if (mECGSubscription != null) {
            mECGSubscription.unsubscribe();
            mECGSubscription = null;
        }
    }

    private void unsubscribeHR() {
        if (mHRSubscription != null) {
            mHRSubscription.unsubscribe();
            mHRSubscription = null;
        }
    }

    private void unsubscribeIMU() {
        if (mIMUSubscription != null) {
            mIMUSubscription.unsubscribe();
            mIMUSubscription = null;
        }
    }

    /**
     * Package-private; onDestroy also calls it after stopping any recording.
     */
    void unsubscribeAll() {
        Log.d(LOG_TAG, "unsubscribeAll()");
        unsubscribeECG();
        unsubscribeHR();
        unsubscribeIMU();
    }

    // -------------------------------------------------------------------------
    // Clase SessionRecorder
    // -------------------------------------------------------------------------

    private class SessionRecorder {
        /**
         * Holds one recording's samples, gives each a wall-clock time and uploads them in chunks.
         * As an inner class it reads the activity's enabled flags and sample rates directly.
         */
        private final String TAG = "SessionRecorder";
        private final GarvonoApiService apiService;
        private final DataUploadManager uploadManager;
        private final String deviceId;

        private boolean isAnchored = false;
        /**
         * Epoch milliseconds of the first sample; stays -1 until the first append of any stream.
         */
        private long universalRealTimeAnchor = -1;

        /**
         * Per-stream sample counts since recording began. Sample times come from count × interval,
         * not from the notification timestamps.
         */
        private long ecgSamplesWritten = 0;
        private long imuSamplesWritten = 0;
        private long hrSamplesWritten = 0;

        /**
         * Incremented on every dispatched chunk whether or not the upload succeeds, so numbers
         * start at 0 and run without gaps.
         */
        private int sequenceNumber = 0;
        /**
         * Taken from the first successful chunk response; the status screen can be opened only
         * once it is set.
         */
        private Integer uploadId = null; // Store the upload ID
        /**
         * Used only to submit the diagnosis request, and shut down right after that.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private final List<com.garvono.GarvonoApp.data.ECGPoint> ecgBuffer = new ArrayList<>();
        private final List<com.garvono.GarvonoApp.data.HeartRatePoint> hrBuffer = new ArrayList<>();
        private final List<com.garvono.GarvonoApp.data.IMUPoint> imuBuffer = new ArrayList<>();

        /**
         * ISO-8601 text of the anchor. It identifies the session in every chunk and in the
         * diagnosis request; null until the first sample.
         */
        private String sessionTimestamp;
        private final boolean shouldDiagnose;

        SessionRecorder(boolean shouldDiagnose) {
            this.deviceId = DeviceIdManager.getDeviceId(ECGActivity.this);
            this.shouldDiagnose = shouldDiagnose;
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.getUploadApiBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            this.apiService = retrofit.create(GarvonoApiService.class);
            this.uploadManager = new DataUploadManager(apiService, deviceId);
        }

        /**
         * Only the first call has effect. The offset is built from the sensor time and then added
         * back, so the anchor equals System.currentTimeMillis() at that call: sensor 5,000,000
         * gives 5000, and with now 1,000,000 the offset is 995,000, so the anchor is 1,000,000.
         */
        private void anchorTimestamps(long sensorTimestamp) {
            if (!isAnchored) {
                isAnchored = true;
                long realTimeNow = System.currentTimeMillis();
                long sensorTimeMs = sensorTimestamp / 1000L;
                long timeOffset = realTimeNow - sensorTimeMs;
                universalRealTimeAnchor = (sensorTimestamp / 1000L) + timeOffset;
                sessionTimestamp = Instant.ofEpochMilli(universalRealTimeAnchor).toString();
                Log.i(TAG, "Time anchor established. Session start: " + sessionTimestamp);
            }
        }

        /**
         * Instant.toString gives UTC ISO-8601 text ending in Z.
         */
        private String getISO8601StringFor(long timestamp) {
            return Instant.ofEpochMilli(timestamp).toString();
        }

        void appendEcgData(int[] samples, long notificationTimestamp) {
            // Ignores data from a stream that was not selected.
            if (!ecgEnabled) return;
            anchorTimestamps(notificationTimestamp);
            for (int sample : samples) {
                // At 200 Hz each sample lies 5 ms after the previous one, so sample 3 gets anchor
                // + 15. The cast truncates fractions: at 52 Hz sample 1 gets anchor + 19.
                long sampleTime = universalRealTimeAnchor + (long) (ecgSamplesWritten * (1000.0 / ecgSampleRate));
                ecgBuffer.add(new com.garvono.GarvonoApp.data.ECGPoint(getISO8601StringFor(sampleTime), sample));
                ecgSamplesWritten++;
            }
            // Any stream reaching its threshold flushes all three buffers together in one chunk.
            if (ecgBuffer.size() >= AppConfig.CHUNK_SIZE_ECG) {
                sendChunk(false);
            }
        }

        void appendImuData(IMUResponse.Array[] samples, long notificationTimestamp) {
            if (!imuEnabled) return;
            anchorTimestamps(notificationTimestamp);
            for (IMUResponse.Array sample : samples) {
                // Same spacing rule as ECG, at the IMU rate read when the subscription was
                // enabled.
                long sampleTime = universalRealTimeAnchor + (long) (imuSamplesWritten * (1000.0 / imuSampleRate));
                imuBuffer.add(new com.garvono.GarvonoApp.data.IMUPoint(getISO8601StringFor(sampleTime), sample.x, sample.y, sample.z));
                imuSamplesWritten++;
            }
            if (imuBuffer.size() >= AppConfig.CHUNK_SIZE_IMU) {
                sendChunk(false);
            }
        }

        void appendHrData(double hr, int ibi, long notificationTimestamp) {
            if (!hrEnabled) return;
            anchorTimestamps(notificationTimestamp);
            // HR points are spaced exactly one second apart by count, whatever the actual
            // notification timing.
            long sampleTime = universalRealTimeAnchor + (hrSamplesWritten * 1000L);
            hrBuffer.add(new com.garvono.GarvonoApp.data.HeartRatePoint(getISO8601StringFor(sampleTime), hr, ibi));
            hrSamplesWritten++;
            if (hrBuffer.size() >= AppConfig.CHUNK_SIZE_HR) {
                sendChunk(false);
            }
        }

        private void sendChunk(boolean isLast) {
            // Non-final chunks wait for the anchor. A final chunk with no anchor uses the current
            // time so the request still carries a session id.
            if (sessionTimestamp == null) {
                if (isLast) {
                    // No data arrived before the end of the recording.
                    sessionTimestamp = Instant.now().toString(); // Fallback to prevent crash.
                } else {
                    return; // Not ready to send data chunks yet.
                }
            }

            // An empty final call still goes on to the diagnosis, since earlier chunks may already
            // hold the session's data.
            if (ecgBuffer.isEmpty() && hrBuffer.isEmpty() && imuBuffer.isEmpty()) {
                if(isLast) {
                    Log.d(TAG, "No data to send in the final chunk.");
                    // Still trigger diagnosis if requested, as data comes from previous chunks.
                    triggerDiagnosis();
                }
                return;
            }
            Log.d(TAG, "===> ENVIANDO A LA API: sessionTimestamp=" + sessionTimestamp);
            Log.d(TAG, "Preparing to send chunk #" + sequenceNumber);

            // Create copies for the async call
            List<com.garvono.GarvonoApp.data.ECGPoint> ecgToSend = new ArrayList<>(ecgBuffer);
            List<com.garvono.GarvonoApp.data.HeartRatePoint> hrToSend = new ArrayList<>(hrBuffer);
            List<com.garvono.GarvonoApp.data.IMUPoint> imuToSend = new ArrayList<>(imuBuffer);

            // Clear buffers
            ecgBuffer.clear();
            hrBuffer.clear();
            imuBuffer.clear();

            // Runs when an upload succeeds and keeps the id from the first response only. On the
            // last chunk it starts the diagnosis, so a failed final upload means no diagnosis is
            // requested.
            Function1<UploadResponse, Unit> onSuccess = response -> {
                // Capture the upload ID from the first successful response
                if (uploadId == null) {
                    uploadId = response.getUploadId();
                    Log.d(TAG, "Captured Upload ID for this session: " + uploadId);
                }

                if (isLast) {
                    // This is the last chunk, now we can trigger the diagnosis.
                    triggerDiagnosis();
                }
                return Unit.INSTANCE;
            };

            // Failures are only logged. The chunk's points are not put back, and later chunks
            // still go out with the following numbers.
            Function1<Throwable, Unit> onFailure = error -> {
                Log.e(TAG, "Chunk upload failed: ", error);
                return Unit.INSTANCE;
            };

            // The current sequence number is passed before the increment, so the first chunk is
            // sent as 0.
            uploadManager.sendChunk(sessionTimestamp, sequenceNumber, ecgToSend, hrToSend, imuToSend, isLast, onSuccess, onFailure);
            sequenceNumber++;
        }

        private void triggerDiagnosis() {
            // The diagnosis runs only if it was requested in the intent.
            if (!shouldDiagnose) {
                Log.d(TAG, "Diagnóstico de apnea no solicitado. Finalizando proceso.");
                return;
            }
            if (sessionTimestamp == null) {
                Log.e(TAG, "Cannot trigger diagnosis without a session timestamp.");
                return;
            }

            Log.d(TAG, "All chunks sent. Triggering diagnosis...");
            executor.execute(() -> {
                try {
                    CompleteUploadRequest request = new CompleteUploadRequest(deviceId, sessionTimestamp, true);
                    Call<CompleteUploadResponse> call = apiService.completeUpload(request);

                    call.enqueue(new Callback<CompleteUploadResponse>() {
                        @Override
                        public void onResponse(Call<CompleteUploadResponse> call, Response<CompleteUploadResponse> response) {
                            // Only a successful response with a body leads on; navigation also
                            // needs an upload id from an earlier chunk response.
                            if (response.isSuccessful() && response.body() != null) {
                                Log.i(TAG, "Diagnosis triggered successfully: " + response.body().getMessage());
                                // Navigate to the status activity
                                if (uploadId != null) {
                                    // Opens the status screen with the captured upload id.
                                    runOnUiThread(() -> {
                                        Intent intent = new Intent(ECGActivity.this, PredictionStatusActivity.class);
                                        intent.putExtra(PredictionStatusActivity.EXTRA_UPLOAD_ID, uploadId);
                                        startActivity(intent);
                                    });
                                } else {
                                    Log.e(TAG, "Cannot navigate to status screen, uploadId is null.");
                                }
                            } else {
                                try {
                                    // Reads the error body text for the log; reading it can throw
                                    // IOException.
                                    String errorBody = (response.errorBody() != null) ? response.errorBody().string() : "Response was not successful and error body is null";
                                    Log.e(TAG, "Failed to trigger diagnosis: " + errorBody);
                                } catch (IOException e) {
                                    Log.e(TAG, "Error parsing error body", e);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CompleteUploadResponse> call, Throwable t) {
                            Log.e(TAG, "Exception when triggering diagnosis: ", t);
                        }
                    });
                } catch (Exception e) {
                    // Catches errors while building the request; network failures arrive through
                    // onFailure instead.
                    Log.e(TAG, "Exception preparing diagnosis call: ", e);
                }
            });
            // The diagnosis is sent once per recorder, so its thread ends after this task.
            executor.shutdown();
        }

        /**
         * Sends whatever is still buffered as the final chunk. The toast appears at once, without
         * waiting for the upload to finish.
         */
        void finishSaving() {
            Log.d(TAG, "finishSaving called. Sending final chunk...");
            sendChunk(true); // Triggers the diagnosis on success, if requested.
            Toast.makeText(ECGActivity.this, "Grabación finalizada. Subiendo datos...", Toast.LENGTH_SHORT).show();
        }
    }
}
