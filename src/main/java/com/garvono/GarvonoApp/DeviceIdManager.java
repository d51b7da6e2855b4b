package com.garvono.GarvonoApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdManager {

    private static final String PREFS_NAME = "GarvonoAppPrefs";
    private static final String PREF_KEY_DEVICE_ID = "device_id";

    // Variable para almacenar en caché el ID y no leerlo de almacenamiento varias veces
    private static String deviceIdCache = null;

    /**
     * Returns one ID per install, looked up in order: memory cache, then SharedPreferences, then
     * "MOBILE_" plus ANDROID_ID. Synchronized so concurrent first calls agree on one value.
     */
    public static synchronized String getDeviceId(Context context) {
        // Si ya se ha obtenido el ID antes, devolverlo de la caché
        if (deviceIdCache != null) {
            return deviceIdCache;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(PREF_KEY_DEVICE_ID, null);

        if (deviceId == null) {
            // Obtener el ID de Android. Puede ser nulo en casos poco comunes.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Si el ID de Android está disponible, úsalo.
            // Si no, crea un fallback.
            if (androidId != null) {
                deviceId = "MOBILE_" + androidId;
            } else {
                // The fallback is a random ID, so installs without ANDROID_ID don't share one. It
                // is persisted too and never replaced later, even if ANDROID_ID becomes available.
                deviceId = "MOBILE_" + UUID.randomUUID();
            }

            // Guardar el ID en SharedPreferences para futuras consultas
            prefs.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
        }

        // Guardar en caché para futuras llamadas
        deviceIdCache = deviceId;
        return deviceIdCache;
    }
}
