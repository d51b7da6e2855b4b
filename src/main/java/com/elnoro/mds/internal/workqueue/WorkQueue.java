package com.elnoro.mds.internal.workqueue;

public interface WorkQueue
{
    void add(QueueOperation operation);

    void addFirst(QueueOperation operation);

    void cancel(Object tag);

    void onDestroy();
}
