/*
 * Wraps a native library as one process-wide instance; the library is loaded when the class
 * initializes. Callers set the paths, and optionally a delegate, then call startService, which
 * creates the native handle only if none is held. After that, post, get, put, del and the two
 * resource registrations pass their uri and contract strings straight to native methods and return
 * the native int result. close drops the stored handle, so the next startService creates a new
 * one. initLegacyHandler passes the current handle along, so it belongs after startService.
 */
package com.elnoro.mds;

import android.content.Context;
import android.util.Log;

// Singleton JNI Wrapper for SDS2
public enum SDSInternalWrapper {
    /**
     * The enum constant is the only instance and is built with the no-argument constructor.
     */
    INSTANCE;

    public enum DebugLevel {
        LOG_LEVEL_TRACE,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_INFO,
        LOG_LEVEL_SUCCESS,
        LOG_LEVEL_ERROR
    }

    private static final String TAG = "SDSInternalWrapper";
    private static final String MDS_LIBNAME = "mds";

    private SDSInternalDelegate delegate;
    private String mDataPath;
    private String mConfigPath;
    private String mTempPath;

    // static initializer block for static loading of library, - called once
    static {
        // A load failure is only logged, so the class still initializes, and any later native call
        // throws UnsatisfiedLinkError.
        try {
            Log.d(TAG, "Start load library call [" + MDS_LIBNAME + "]");
            // Loading the library
            System.loadLibrary(MDS_LIBNAME);
            Log.d(TAG, "Finished load library call [" + MDS_LIBNAME + "]");

        } catch (UnsatisfiedLinkError e) {
            String error = String.format("System.loadLibrary(%s) FAILED! Error: sds: %s", MDS_LIBNAME, e);
            Log.e(TAG, error);
        }
    }
    /**
     * Boxed so that null means no native instance has been created yet; it holds the value
     * returned by createSDS2paths.
     */
    private Long /*void**/ _mSDSInternal = null;

    SDSInternalWrapper() {
        Log.d(TAG, "SDSInternalWrapper constructor called");
    }

    /**
     * Only the data and config paths are set, so mTempPath stays null and startService falls back
     * to the data path.
     */
    SDSInternalWrapper(Context context, String rDataPath, String rConfigPath) {
        setPaths(rDataPath, rConfigPath);
    }

    // close()
    public void close() {
        Log.d(TAG, "close() called");
        _mSDSInternal = null;
    }

    // dispose()
    public void dispose() {
        Log.d(TAG, "dispose() called");
        close();
    }

    // set paths for SDS2
    public void setPaths(String dataPath, String configPath) {
        mDataPath = dataPath;
        mConfigPath = configPath;
    }

    public void setPaths(String dataPath, String configPath, String tempPath) {
        setPaths(dataPath, configPath);
        mTempPath = tempPath;
    }

    // setDelegate
    public void setDelegate(SDSInternalDelegate delegate) {
        this.delegate = delegate;
        // The Java field and the native side both receive the delegate, and the native side gets
        // it even before startService.
        sdsSetDelegate(delegate);
    }

    // startService()
    public void startService() {
        // Null paths are only logged; they are still passed to the native call below.
        if (mDataPath == null) {
            Log.d(TAG, "startService: mDataPath==null ");
        }
        if (mConfigPath == null) {
            Log.d(TAG, "startService: mConfigPath==null ");
        }
        // With setPaths("/d", "/c") and no temp path, tempPath becomes "/d".
        String tempPath = (mTempPath != null) ? mTempPath : mDataPath;
        Log.d(TAG, "startService: mDataPath: " + mDataPath + ", mConfigPath: " + mConfigPath + ", tempPath: " + tempPath);
        Log.d(TAG, "calling createSDS2paths.");
        // Repeated calls keep the existing handle, so paths changed after the first start take
        // effect only after close().
        if (_mSDSInternal == null) {
            _mSDSInternal = createSDS2paths(mDataPath, mConfigPath, tempPath);
        }
    }

    // initLegacyHandler
    public void initLegacyHandler(LegacyHandlerInterface legacyHandlerInterface, Context context) {
        // Before startService this passes a null handle; a false result is only logged.
        if (!legacyHandlerInterface.init(_mSDSInternal, context)) {
            Log.e(TAG, "Error while initializing LegacyHandlerInterface.");
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // operations
    //////////////////////////////////////////////////////////////////////////////
    // SDSInternalWrapper.post()
    public int post(String uri, String contract) {
        return sdsPost(uri, contract);
    }

    // SDSInternalWrapper.get()
    public int get(String uri, String contract) {
        return sdsGet(uri, contract);
    }

    // SDSInternalWrapper.put()
    public int put(String uri, String contract) {
        return sdsPut(uri, contract);
    }

    // SDSInternalWrapper.del()
    public int del(String uri, String contract) {
        return sdsDel(uri, contract);
    }

    // SDSInternalWrapper.registerMdsResource()
    public int registerMdsResource(String uri, String contract) {
        // Like the other operations, this forwards without checking that startService has run.
        return sdsRegisterMdsResource(uri, contract);
    }

    // SDSInternalWrapper.registerWbResource()
    public int registerWbResource(String uri, String contract) {
        return sdsRegisterWbResource(uri, contract);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Native JNI methods
    //////////////////////////////////////////////////////////////////////////////

    // createSDS2paths
    private native long /*void**/ createSDS2paths(String dataPath, String configPath, String tempPath);

    // sdsPost
    private native int sdsPost(String uri, String content);

    // sdsGet
    private native int sdsGet(String uri, String content);

    // sdsPut
    private native int sdsPut(String uri, String content);

    // sdsDel
    private native int sdsDel(String uri, String content);

    // sdsRegisterMdsResource
    private native int sdsRegisterMdsResource(String uri, String content);

    // sdsRegisterWbResource
    private native int sdsRegisterWbResource(String uri, String content);

    // sdsSetDelegate
    private native void sdsSetDelegate(Object delegateObject);
}
