package com.quavatro.ingkee.autotrack.utils;

import android.view.View;

public class ViewUtil {

    /**
     * A tap leaves the view pressed while its click handler runs; a click made from code does not
     * and is not tracked.
     */
    public static boolean isTrackEvent(View view, boolean pressed) {
        // The view argument is unused; only the pressed flag decides.
        return pressed;
    }
}
