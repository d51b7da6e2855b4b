package com.elnoro.mds;

public interface MdsSubscription {

    void unsubscribe();
}
