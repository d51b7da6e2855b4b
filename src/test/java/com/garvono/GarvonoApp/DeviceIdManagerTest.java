/*
 * Checks that DeviceIdManager builds the device id from the Settings.Secure ANDROID_ID with a
 * MOBILE_ prefix and stores it in the GarvonoAppPrefs preferences. It also checks that later calls
 * keep returning that first value after ANDROID_ID changes and after AppHost.newProcess, including
 * the fallback used when ANDROID_ID is null.
 */
package com.garvono.GarvonoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    private static void androidId(Context context, String id) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void theIdComesFromAndroidIdOnceAndIsKeptAcrossRestarts() {
        Application app = AppHost.newProcess();
        androidId(app, "f00d");
        assertEquals("MOBILE_f00d", DeviceIdManager.getDeviceId(app));
        // The id is already written under device_id before ANDROID_ID is changed below.
        assertEquals("MOBILE_f00d", app.getSharedPreferences("GarvonoAppPrefs", Context.MODE_PRIVATE).getString("device_id", null));

        androidId(app, "beef");
        assertEquals("MOBILE_f00d", DeviceIdManager.getDeviceId(app));
        AppHost.newProcess();
        assertEquals("MOBILE_f00d", DeviceIdManager.getDeviceId(app));
    }

    @Test
    public void withoutAndroidIdTheFallbackIsStored() {
        Application app = AppHost.newProcess();
        // With ANDROID_ID null only the MOBILE_ prefix can be checked, but that exact fallback
        // must survive a restart even once ANDROID_ID is set.
        androidId(app, null);
        String fallback = DeviceIdManager.getDeviceId(app);
        assertTrue(fallback.startsWith("MOBILE_"));
        androidId(app, "beef");
        AppHost.newProcess();
        assertEquals(fallback, DeviceIdManager.getDeviceId(app));
    }
}
