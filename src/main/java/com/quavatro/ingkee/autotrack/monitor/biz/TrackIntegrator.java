/*
 * One process-wide instance owns a single ClickInterceptorManager. The behavior monitor installs
 * its click listener there. handleOnClick turns each view into a ClickModel carrying the time and
 * the view's XPathFinder path, and passes it on together with a running count.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import android.view.View;

import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;

/**
 * Where the instrumented click entry points hand their views; the click listener is the one
 * given to the behavior monitor.
 */
public class TrackIntegrator {

    private static final TrackIntegrator sInstance = new TrackIntegrator();

    private final ClickInterceptorManager mClickInterceptorManager = new ClickInterceptorManager();

    public static TrackIntegrator getInstance() {
        return sInstance;
    }

    public ClickInterceptorManager getClickInterceptorManager() {
        return mClickInterceptorManager;
    }

    public static class ClickInterceptorManager {

        /**
         * Volatile, so a listener set on one thread is seen by handleOnClick running on another.
         */
        private volatile BehaviorMonitor.ClickEventListener mClickEventListener;
        /**
         * Guarded by the synchronized handleOnClick. It counts only clicks delivered to a listener
         * and is never reset.
         */
        private int mClickCount;

        public void setClickEventListener(BehaviorMonitor.ClickEventListener listener) {
            mClickEventListener = listener;
        }

        /**
         * Dropped until a monitor has started.
         */
        public synchronized void handleOnClick(View view) {
            // Read once into a local, so the null check and the call below use the same listener.
            BehaviorMonitor.ClickEventListener listener = mClickEventListener;
            if (view == null || listener == null) {
                return;
            }
            ClickModel model = new ClickModel();
            model.clickTime = System.currentTimeMillis();
            model.simplePath = XPathFinder.getXpath(view);
            // Pre-increment, so the first delivered click passes 1.
            listener.onClickEvent(model, ++mClickCount);
        }
    }
}
