/*
 * Sends formatted log messages to a native logger, filtered by a level stored on the native side
 * that setLogLevel writes and each logging method reads back. A message is emitted when the native
 * level is at or below the message's own level. Verbose messages are the one case that is never
 * dropped: when filtered out, they go to the Android log instead. shouldHide is a separate check
 * that reports whether a URI belongs to a sensitive resource.
 */
package com.elnoro.mds;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Logger {

    /**
     * The numeric values are what the native log level is compared against.
     */
    public enum LogLevel {
        TRACE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    // Helper to hide sensitive REST resources (currently those ones passwords)
    private static final List<String> HIDDEN_RESOURCES = Arrays.asList(
            "device/connectivity/ble/ancs/notification/add",
            "device/connectivity/wifi/connect",
            "settings/wifi/accesspoints",
            "settings/wifi/cloud/sttauthorization");

    /**
     * Prefixes the tag in parentheses before the formatted text, so tag "Mds" with msg "x=%d" and
     * arg 5 yields "(Mds)x=5".
     */
    static String getMsg(String tag, String msg, Object... args) {
        return "(" + tag + ")" + String.format(msg, args);
    }

    /**
     * A lower native level lets more through: at 0 every level passes, while at 4 only errors do.
     */
    public static boolean isTRACE() {
        return getKompostiLogLevel() <= LogLevel.TRACE.getValue();
    }

    /**
     * When the native level is above TRACE, the message goes to the Android verbose log under the
     * tag without the "(tag)" prefix, so verbose output is never silently lost.
     */
    public static void v(String tag, String msg, Object... args) {
        if (getKompostiLogLevel() <= LogLevel.TRACE.getValue()) {
            logMessage(LogLevel.TRACE.getValue(), getMsg(tag, msg, args));
        } else {
            Log.v(tag, String.format(msg, args));
        }
    }

    public static void d(String tag, String msg, Object... args) {
        if (getKompostiLogLevel() <= LogLevel.DEBUG.getValue()) {
            logMessage(LogLevel.DEBUG.getValue(), getMsg(tag, msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        if (getKompostiLogLevel() <= LogLevel.INFO.getValue()) {
            logMessage(LogLevel.INFO.getValue(), getMsg(tag, msg, args));
        }
    }

    /**
     * A warning is emitted only when the native level is at most WARNING's value, 3, and it is
     * logged at that value.
     */
    public static void w(String tag, String msg, Object... args) {
        if (getKompostiLogLevel() <= LogLevel.WARNING.getValue()) {
            logMessage(LogLevel.WARNING.getValue(), getMsg(tag, msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (getKompostiLogLevel() <= LogLevel.ERROR.getValue()) {
            logMessage(LogLevel.ERROR.getValue(), getMsg(tag, msg, args));
        }
    }

    /**
     * The enum's number is what gets stored natively, so INFO stores 2, after which d is
     * suppressed and v falls back to the Android log.
     */
    static void setLogLevel(LogLevel logLevel) {
        setKompostiLogLevel(logLevel.getValue());
    }

    /**
     * The URI must be non-null. It is lowercased and matched by substring against the lowercase
     * list, so a path ending in "/settings/wifi/accesspoints/0" counts as hidden regardless of
     * case.
     */
    public static boolean shouldHide(String uri){
        String uriLower = uri.toLowerCase();
        return HIDDEN_RESOURCES.stream().anyMatch(s -> uriLower.contains(s));
    }

    private static native void logMessage(int logLevel, String message);

    private static native void setKompostiLogLevel(int logLevel);

    private static native int getKompostiLogLevel();

    public static native void setPipeToOSLoggingEnabled(boolean enabled);

}
