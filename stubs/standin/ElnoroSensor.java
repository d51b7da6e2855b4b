// Stand-in for an Elnoro heart sensor (a device, not rebuilt): it advertises in Robolectric's BLE
// scanner, accepts the GATT connection and serves BleManager's data service, and answers the MDS
// requests NativeMds routes to it. Its data is computed: ECG samples of a synthetic waveform, heart
// rate and RR intervals from its heart rate, accelerations with gravity.
//
// Resources: GET /System/Energy/Level -> {"Content": level}; GET /Meas/ECG/Info ->
// {"Content": {"AvailableSampleRates": [...]}}; subscriptions /Meas/HR (a notification a beat),
// /Meas/ECG/<rate> and /Meas/IMU6/<rate> (batches at the asked rate; an unlisted rate fails).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.elnoro.mds.internal.connectivity.BleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class ElnoroSensor {
    public static final int[] ECG_RATES = {125, 128, 200, 250, 256, 500, 512};
    public static final int[] IMU_RATES = {13, 26, 52, 104, 208, 416, 833};
    static final int ECG_BATCH = 16;
    static final long ADVERTISING_INTERVAL_MS = 100;
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, ElnoroSensor> sensors = new ConcurrentHashMap<>();

    public final String name;
    public final String serial;
    public final String address;
    public volatile int rssi;
    public volatile int batteryLevel = 87;
    public volatile double heartRate = 62.0;
    /** When set, the sensor drops the GATT link as it comes up. */
    public volatile boolean failsLink;
    /** Samples sent so far, by stream: "ecg", "imu", "hr". */
    public final Map<String, AtomicLong> sent = new ConcurrentHashMap<>();
    private volatile boolean held;
    private volatile boolean advertising;
    private final long bootMillis = System.currentTimeMillis();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "sensor-clock");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    public ElnoroSensor(String name, String serial, String address, int rssi) {
        this.name = name;
        this.serial = serial;
        this.address = address;
        this.rssi = rssi;
        sent.put("ecg", new AtomicLong());
        sent.put("imu", new AtomicLong());
        sent.put("hr", new AtomicLong());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        sensors.put(address, this);
    }

    public static ElnoroSensor at(String address) {
        return sensors.get(address);
    }

    /** Forgets every sensor, as when the phone is switched off and on. */
    public static void removeAll() {
        for (ElnoroSensor sensor : sensors.values()) {
            sensor.advertising = false;
            sensor.clock.shutdownNow();
        }
        sensors.clear();
    }

    /**
     * Starts advertising: every 100 ms while no link is up, heard by every scan running then, on
     * the main thread as the radio does.
     */
    public void advertise() {
        if (!advertising) {
            advertising = true;
            mainHandler.post(this::advertisement);
        }
    }

    private void advertisement() {
        if (!advertising) {
            return;
        }
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ScanResult result = new ScanResult(device, advertisingData(), rssi, System.nanoTime());
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        mainHandler.postDelayed(this::advertisement, ADVERTISING_INTERVAL_MS);
    }

    private ScanRecord advertisingData() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[nameBytes.length + 2];
        data[0] = (byte) (nameBytes.length + 1);
        data[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, data, 2, nameBytes.length);
        return ScanRecord.parseFromBytes(data);
    }

    /** Stops (true) or resumes (false) every stream. */
    public void hold(boolean held) {
        this.held = held;
    }

    private void onGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(BleManager.DATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleManager.DATA_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.DATA_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // The link comes up a moment later, from the radio's thread.
        clock.schedule(() -> {
            if (failsLink) {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(gatt).notifyConnection(address);
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    // MDS resources

    NativeMds.Reply request(int method, String path, String contract) {
        try {
            if (method == NativeMds.GET && path.equals("/System/Energy/Level")) {
                return new NativeMds.Reply(200, new JSONObject().put("Content", batteryLevel).toString());
            }
            if (method == NativeMds.GET && path.equals("/Meas/ECG/Info")) {
                JSONArray rates = new JSONArray();
                for (int rate : ECG_RATES) {
                    rates.put(rate);
                }
                return new NativeMds.Reply(200, new JSONObject()
                        .put("Content", new JSONObject().put("AvailableSampleRates", rates)).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new NativeMds.Reply(404, "");
    }

    /** Starts a stream; null when the path or rate is not served. */
    AutoCloseable subscribe(String path, Consumer<String> notifications) {
        if (path.equals("/Meas/HR")) {
            long periodMs = Math.round(60000.0 / heartRate);
            return every(periodMs, () -> notifications.accept(heartRateNotification()));
        }
        AtomicLong sample = new AtomicLong();
        int ecgRate = rateOf(path, "/Meas/ECG/", ECG_RATES);
        if (ecgRate > 0) {
            return every(ECG_BATCH * 1000L / ecgRate, () -> notifications.accept(ecgNotification(ecgRate, sample)));
        }
        int imuRate = rateOf(path, "/Meas/IMU6/", IMU_RATES);
        if (imuRate > 0) {
            int batch = Math.max(1, imuRate / 13);
            return every(batch * 1000L / imuRate, () -> notifications.accept(imuNotification(imuRate, batch, sample)));
        }
        return null;
    }

    private static int rateOf(String path, String root, int[] rates) {
        if (!path.startsWith(root)) {
            return -1;
        }
        try {
            int rate = Integer.parseInt(path.substring(root.length()));
            for (int served : rates) {
                if (served == rate) {
                    return rate;
                }
            }
        } catch (NumberFormatException e) {
            // not a rate
        }
        return -1;
    }

    private AutoCloseable every(long periodMs, Runnable send) {
        ScheduledFuture<?> future = clock.scheduleAtFixedRate(() -> {
            if (!held) {
                send.run();
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    private long now() {
        return System.currentTimeMillis() - bootMillis;
    }

    private String heartRateNotification() {
        try {
            sent.get("hr").incrementAndGet();
            int rr = (int) Math.round(60000.0 / heartRate);
            return new JSONObject().put("Body", new JSONObject().put("average", heartRate).put("rrData", new JSONArray().put(rr)))
                    .put("Timestamp", now()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A beat each 60/heartRate s: a narrow R peak with smaller P and T waves, in microvolts. */
    int ecgValue(double t) {
        double beat = 60.0 / heartRate;
        double phase = t % beat;
        double value = 1500 * Math.exp(-Math.pow((phase - 0.25) / 0.012, 2))
                + 150 * Math.exp(-Math.pow((phase - 0.1) / 0.025, 2))
                + 300 * Math.exp(-Math.pow((phase - 0.5) / 0.05, 2));
        return (int) Math.round(value);
    }

    private String ecgNotification(int rate, AtomicLong sample) {
        try {
            JSONArray samples = new JSONArray();
            long timestamp = now();
            for (int i = 0; i < ECG_BATCH; i++) {
                samples.put(ecgValue(sample.getAndIncrement() / (double) rate));
            }
            sent.get("ecg").addAndGet(ECG_BATCH);
            return new JSONObject().put("Body", new JSONObject().put("Samples", samples).put("Timestamp", timestamp)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String imuNotification(int rate, int batch, AtomicLong sample) {
        try {
            JSONArray acc = new JSONArray();
            long timestamp = now();
            for (int i = 0; i < batch; i++) {
                double t = sample.getAndIncrement() / (double) rate;
                acc.put(new JSONObject().put("x", 0.4 * Math.sin(2 * Math.PI * 0.25 * t))
                        .put("y", 0.3 * Math.cos(2 * Math.PI * 0.25 * t))
                        .put("z", 9.81 + 0.05 * Math.sin(2 * Math.PI * t)));
            }
            sent.get("imu").addAndGet(batch);
            return new JSONObject().put("Body", new JSONObject().put("Timestamp", timestamp).put("ArrayAcc", acc)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
