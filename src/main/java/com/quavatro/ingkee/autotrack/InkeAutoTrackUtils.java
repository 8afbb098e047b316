/*
 * Both the view and the menu-item checks share one last-target reference and one timestamp. They
 * are updated under the class lock in isRepeat, so a view click and a menu click compare against
 * each other's state.
 */
package com.quavatro.ingkee.autotrack;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Drops a repeat of the last tracked click: the same view or menu item again within 500 ms.
 */
public class InkeAutoTrackUtils {

    private static final long DEBOUNCE_MILLIS = 500;

    /**
     * Held weakly so the last clicked view is not kept alive. Once the view is collected, get()
     * returns null and nothing matches it.
     */
    private static WeakReference<Object> sLastTarget;
    private static long sLastTime;

    public static boolean isDoubleClick(View view) {
        return isRepeat(view);
    }

    public static boolean isDeBounceTrack(MenuItem menuItem) {
        return isRepeat(menuItem);
    }

    private static synchronized boolean isRepeat(Object target) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot open or close the
        // window.
        long now = SystemClock.elapsedRealtime();
        // Targets are compared by identity. With the same view clicked at 1000 ms, a second click
        // at 1400 is a repeat and one at 1500 is not.
        boolean repeat = sLastTarget != null && sLastTarget.get() == target && now - sLastTime < DEBOUNCE_MILLIS;
        // The stored target and time are updated on every call, repeat or not. Clicks 400 ms apart
        // are therefore all dropped after the first.
        sLastTarget = new WeakReference<>(target);
        sLastTime = now;
        return repeat;
    }
}
