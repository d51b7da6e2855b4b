package com.garvono.GarvonoApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.elnoro.mds.Mds;
import com.garvono.GarvonoApp.data.AppConfig;
import com.elnoro.mds.internal.connectivity.BleManager;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ElnoroSensor;
import standin.GarvonoApiServer;
import standin.NativeMds;

/**
 * The phone for a test: a fresh app process (the app's statics as after a restart), Bluetooth and
 * location on, and the main thread's looper driven while waiting.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Clears the app's and the library's statics and singleton fields by reflection so nothing
     * from an earlier test carries over.
     */
    public static Application newProcess() {
        ElnoroSensor.removeAll();
        NativeMds.reset();
        MainActivity.mMds = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "mBleClient", null);
        ReflectionHelpers.<java.util.List<?>>getStaticField(MainActivity.class, "mScanResArrayList").clear();
        ReflectionHelpers.setStaticField(Mds.Builder.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(DeviceIdManager.class, "deviceIdCache", null);
        ECGActivity.s_INSTANCE = null;
        for (String field : new String[]{"bleWrapper", "bleClient", "context", "legacyHandler"}) {
            ReflectionHelpers.setField(BleManager.INSTANCE, field, null);
        }
        // The old process's BLE links end with it.
        ReflectionHelpers.<Map<?, io.reactivex.disposables.Disposable>>getField(BleManager.INSTANCE, "connectionSubscriptions")
                .values().forEach(io.reactivex.disposables.Disposable::dispose);
        // Cleared only after the disposals above; clearing first would drop the disposables and
        // leave those links alive.
        for (String field : new String[]{"connectionSubscriptions", "connections"}) {
            ReflectionHelpers.<Map<?, ?>>getField(BleManager.INSTANCE, field).clear();
        }
        ReflectionHelpers.<java.util.List<?>>getField(BleManager.INSTANCE, "monitors").clear();
        Map<?, ?> linked = ReflectionHelpers.getStaticField(
                com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices.class, "connectedDevices");
        linked.clear();

        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth and location are switched on, as connecting to a sensor needs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        return app;
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void grantBluetooth() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main thread while the background threads work, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fails after 10 s, naming what was awaited. A condition that already holds returns
        // without driving the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            run(20);
        }
    }

    /** Runs the main thread for about this many milliseconds. */
    public static void run(long millis) {
        // Each pass advances the main looper by 10 ms of its clock and sleeps 5 ms of real time so
        // that background threads progress. Posted main-thread delays can therefore run ahead of
        // wall time. The body runs at least once, even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that callers need no throws clause.
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Starts the app, scans, and taps an advertising sensor as the user does; returns the intent
     * MainActivity started for the selection screen.
     */
    public static Intent connectSensor(ElnoroSensor sensor) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Permissions are granted after setup and before the scan button is clicked.
        grantBluetooth();
        main.findViewById(R.id.buttonScan).performClick();
        // The sensor advertises only after the scan has started.
        sensor.advertise();
        ListView list = main.findViewById(R.id.listScanResult);
        // The list starts with header views, so the sensor is listed once the count exceeds them,
        // and the first row after the headers is tapped.
        waitFor("the sensor listed", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        int position = list.getHeaderViewsCount();
        list.performItemClick(null, position, position);
        // peek does not consume the intent; get does, and returns it.
        waitFor("the selection screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the API server stand-in and points the app's upload API setting at it. */
    public static GarvonoApiServer apiServer() throws java.io.IOException {
        GarvonoApiServer server = new GarvonoApiServer();
        // Set as a system property; anything that reads the upload base URL must do so after this.
        System.setProperty(AppConfig.UPLOAD_API_BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }
}
