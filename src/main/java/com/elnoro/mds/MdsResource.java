package com.elnoro.mds;

import android.net.Uri;

/**
 * A resource of the caller's own, served through Mds.registerResource. Each request returns the
 * response that goes back to the requester.
 */
public interface MdsResource {

    MdsResponse get(Uri uri, String contract);

    MdsResponse put(Uri uri, String contract);

    MdsResponse put(Uri uri, byte[] data, long offset, long totalLength);

    MdsResponse post(Uri uri, String contract);

    MdsResponse delete(Uri uri, String contract);

    MdsResponse subscribe(Uri uri, String contract);

    MdsResponse unsubscribe(Uri uri, String contract);

    void onError(MdsException e);

    void onResourceReady();
}
