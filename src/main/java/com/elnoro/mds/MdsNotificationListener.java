package com.elnoro.mds;

public interface MdsNotificationListener {

    /**
     * Callback for the data of a subscribed resource.
     */
    void onNotification(String data);

    /**
     * Callback for a failed or ended subscription.
     */
    void onError(MdsException error);
}
