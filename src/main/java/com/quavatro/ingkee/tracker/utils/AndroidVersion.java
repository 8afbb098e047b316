package com.quavatro.ingkee.tracker.utils;

import android.os.Build;

/**
 * SDK level checks used by the tracker.
 */
public class AndroidVersion {

    /**
     * Read once at class load. Level 17 is Jelly Bean MR1.
     */
    public static final boolean AT_LEAST_17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
}
