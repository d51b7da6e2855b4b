package com.elnoro.mds;

/**
 * Callbacks of the native layer. Call types: 0 = POST, 1 = GET, 2 = PUT, 3 = DELETE, 4 = response.
 */
public interface SDSInternalDelegate {

    void SDSInternalCallback(int taskId, int sdsCallType, String headerJson, byte[] data);

    String MdsResourceCallback(int taskId, int sdsCallType, String headerJson, byte[] data);

    String WbResourceCallback(int taskId, int sdsCallType, String headerJson, byte[] data);
}
