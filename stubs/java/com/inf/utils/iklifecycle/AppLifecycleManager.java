package com.inf.utils.iklifecycle;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Stand-in for the vendor's app-lifecycle library (com.inf.utils.iklifecycle), which is not
 * published: reports the app's foreground/background switches as androidx lifecycle-process's
 * ProcessLifecycleOwner sees them (started = foreground, stopped = background).
 */
public class AppLifecycleManager {
    private static final AppLifecycleManager INSTANCE = new AppLifecycleManager();

    public static AppLifecycleManager getInstance() {
        return INSTANCE;
    }

    public void addListener(final AppLifecycleListener listener) {
        // Lifecycle observers may only be added on the main thread
        new Handler(Looper.getMainLooper()).post(() -> ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(new DefaultLifecycleObserver() {
                    @Override
                    public void onStart(@NonNull LifecycleOwner owner) {
                        listener.onForeground();
                    }

                    @Override
                    public void onStop(@NonNull LifecycleOwner owner) {
                        listener.onBackground();
                    }
                }));
    }
}
