package com.elnoro.mds;

import android.content.Context;

public interface LegacyHandlerInterface {

    /**
     * Gets the native service handle and the context; false reports a failed init.
     */
    boolean init(Long sdsInternal, Context context);
}
