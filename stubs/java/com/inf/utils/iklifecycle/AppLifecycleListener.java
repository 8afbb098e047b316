package com.inf.utils.iklifecycle;

/**
 * Stand-in for the vendor's app-lifecycle library (com.inf.utils.iklifecycle), which is not
 * published: told when the whole app comes to the foreground or goes to the background.
 */
public interface AppLifecycleListener {
    void onForeground();

    void onBackground();
}
