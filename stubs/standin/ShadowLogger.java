// Stand-in for the native half of com.elnoro.mds.Logger (libmds): keeps the level and prints the
// messages, through NativeMds.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elnoro.mds.Logger", isInAndroidSdk = false)
public class ShadowLogger {

    @Implementation
    protected static void logMessage(int logLevel, String message) {
        NativeMds.get().logMessage(logLevel, message);
    }

    @Implementation
    protected static void setKompostiLogLevel(int logLevel) {
        NativeMds.get().setLogLevel(logLevel);
    }

    @Implementation
    protected static int getKompostiLogLevel() {
        return NativeMds.get().getLogLevel();
    }

    @Implementation
    protected static void setPipeToOSLoggingEnabled(boolean enabled) {
    }
}
