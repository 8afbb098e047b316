package com.quavatro.ingkee.autotrack.utils;

import android.view.View;

public class AopUtil {

    /**
     * No view is registered as ignored, so only a missing view is.
     */
    public static boolean isViewIgnored(View view) {
        // A null view counts as ignored, so callers skip it.
        return view == null;
    }
}
