// Stand-in for the native half of com.selrozo.komposti.NGBLEWrapper (libmds): keeps the delegate
// and level, and hands the BLE layer's connection reports to NativeMds.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selrozo.komposti.NGBLEWrapper", isInAndroidSdk = false)
public class ShadowNGBLEWrapper {

    @Implementation
    protected void wbSetDelegate(Object delegate) {
        NativeMds.get().setBleDelegate(delegate);
    }

    @Implementation
    protected void wbSendCompleted(long wbLocalDataPointer, boolean wbSuccess) {
    }

    @Implementation
    protected void wbDataReceived(String wbAddress, byte[] wbData, int wbSize) {
    }

    @Implementation
    protected void wbConnectCompleted(String wbAddress, boolean wbSuccess) {
        NativeMds.get().connectCompleted(wbAddress, wbSuccess, false);
    }

    @Implementation
    protected void wbDisconnectCompleted(String wbAddress, boolean wbSuccess) {
        NativeMds.get().disconnectCompleted(wbAddress, false);
    }

    @Implementation
    protected void wbBypassConnect(String wbAddress) {
        NativeMds.get().connectCompleted(wbAddress, true, true);
    }

    @Implementation
    protected void wbBypassDisconnect(String wbAddress) {
        NativeMds.get().disconnectCompleted(wbAddress, true);
    }

    @Implementation
    protected void setDebugLevelImpl(int wbLevel) {
        NativeMds.get().setBleDebugLevel(wbLevel);
    }
}
