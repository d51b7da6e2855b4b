package com.selrozo.komposti;

import com.elnoro.mds.Logger;

/**
 * Java side of the native BLE bridge. Outgoing requests from the native layer reach the
 * NGBLEDelegate. Results and incoming data are forwarded back through the native wb* methods.
 */
public class NGBLEWrapper  {
    static final String TAG = "NGBLEWrapper";

    // Debug levels.
    public enum DebugLevel {
        LOG_LEVEL_TRACE,      // 0 Very detailed info, such as httpheader/JSON details.
        LOG_LEVEL_DEBUG,      // 1 Developer debug info, such as "int count = X".
        LOG_LEVEL_INFO,       // 2 Info for information's sake, not much interesting to developer.
        LOG_LEVEL_SUCCESS,    // 3 Successes that developer shall know about. Eg. "request success", "sync complete", "user data saved".
        LOG_LEVEL_ERROR       // 4 Errors that developer shall know about. Eg. "connection lost", "session initialization failed".
    }

    // Native handle; cleared on close().
    private Long _mNGBLE = null;

    /**
     * Stored before the native side receives it, so the Java field is set when the first callbacks
     * can arrive.
     */
    private NGBLEDelegate delegate = null;

    // ********** Management functions
    @Override protected void finalize ()
    {
        Logger.d(TAG, "finalize() called");

        // Runs before super.finalize, so the handle is dropped even when the superclass step
        // throws.
        close ();
        try {
            // Any Throwable is swallowed so finalization never propagates an error.
            super.finalize ();
        }
        catch (Throwable ignore)
        {}
    }

    // Clears the native handle reference.
    public void close ()
    {
        Logger.d(TAG, "close() called");

        // Only drops the Java reference; no native method is called here. Calling it more than
        // once has no further effect.
        _mNGBLE = null;
    }

    /**
     * Alias of close(); kept for callers that use a dispose-style API.
     */
    public void dispose ()
    {
        Logger.d(TAG, "dispose() called");

        close ();
    }

    // Setup functions

    // Sets debugging levels.
    public void setDebugLevel (DebugLevel lvl)
    {
        // The cases map the enum to native levels 0-4 in declaration order. The default of 1 is
        // reached only by a constant with no case. A null lvl throws NullPointerException at the
        // switch.
        int nativeLvl = 1;
        switch (lvl) {
            case LOG_LEVEL_TRACE:
                nativeLvl = 0;
                break;
            case LOG_LEVEL_DEBUG:
                nativeLvl = 1;
                break;
            case LOG_LEVEL_INFO:
                nativeLvl = 2;
                break;
            case LOG_LEVEL_SUCCESS:
                nativeLvl = 3;
                break;
            case LOG_LEVEL_ERROR:
                nativeLvl = 4;
                break;
        }

        setDebugLevelImpl(nativeLvl);
    }

    // Sets the delegate.
    public void setDelegate (NGBLEDelegate delegate)
    {
        this.delegate = delegate;

        Logger.d(TAG, "Calling wbSetDelegate(delegate)");
        // Set the delegate that will be provided with incoming requests from the SDK.
        wbSetDelegate(delegate);
    }

    // Only logs; no connection is made here.
    public void startService () {
        Logger.d(TAG, "Calling connectWb(). ");
    }

    // ********** Handle responses
    // Called after a send has been completed.
    public void sendCompleted(long wbLocalDataPointer, boolean wbSuccess){
        // Logs only the low 32 bits. The int cast makes Long.toHexString sign-extend, so a masked
        // value of 0x80000000 prints as ffffffff80000000. The full unmasked value still goes to
        // native.
        Logger.d(TAG, "sendCompleted: calling wbSendCompleted(" + Long.toHexString((int) (0x0FFFFFFFFL & wbLocalDataPointer)) +
                ", " + wbSuccess + ")");
        wbSendCompleted(wbLocalDataPointer, wbSuccess);
    }

    // Called when data is received from a BLE peripheral.
    public void dataReceived(String wbAddress, byte[] wbData, int wbSize)
    {
        wbDataReceived(wbAddress, wbData, wbSize);
    }

    // Called after the connection to a BLE peripheral has been completed.
    public void connectCompleted(String wbAddress, boolean wbSuccess){
        wbConnectCompleted(wbAddress, wbSuccess);
    }

    // Called after the disconnection of a BLE peripheral has been completed.
    public void disconnectCompleted(String wbAddress, boolean wbSuccess){
        wbDisconnectCompleted(wbAddress, wbSuccess);
    }

    // Connects to the given address through the native layer.
    public void bypassConnect(String address)
    {
        wbBypassConnect(address);
    }

    // Disconnects from the given address through the native layer.
    public void bypassDisconnect(String wbAddress)
    {
        wbBypassDisconnect(wbAddress);
    }

    // Native methods
    private native void wbSetDelegate(Object delegate);
    private native void wbSendCompleted(long wbLocalDataPointer, boolean wbSuccess);
    private native void wbDataReceived(String wbAddress, byte[] wbData, int wbSize);
    private native void wbConnectCompleted(String wbAddress, boolean wbSuccess);
    private native void wbDisconnectCompleted(String wbAddress, boolean wbSuccess);
    private native void wbBypassConnect(String wbAddress);
    private native void wbBypassDisconnect(String wbAddress);
    private native void setDebugLevelImpl(int wbLevel);
}
