/*
 * Each thread sits behind a memoized supplier, so concurrent first gets still create and start
 * just one thread, and every later get returns it.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import android.os.HandlerThread;

import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.quavatro.ingkee.base.utils.guava.Suppliers;

/**
 * Shared handler threads, created and started on first use.
 */
public final class HandlerThreads {

    public static final Supplier<HandlerThread> backgroundThread =
            Suppliers.memoize(new Supplier<HandlerThread>() {
                @Override
                public HandlerThread get() {
                    // Started before it is returned, because getLooper returns null on a thread
                    // that has not started.
                    HandlerThread thread = new HandlerThread("ik-background");
                    thread.start();
                    return thread;
                }
            });

    private HandlerThreads() {
    }
}
