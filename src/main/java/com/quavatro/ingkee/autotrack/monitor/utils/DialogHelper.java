package com.quavatro.ingkee.autotrack.monitor.utils;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

/**
 * Receives the instrumented dialog show/dismiss calls; dialogs are logged, not uploaded.
 */
public class DialogHelper {

    private static final DialogHelper sInstance = new DialogHelper();

    public static DialogHelper getInstance() {
        return sInstance;
    }

    public void showDialog(Object dialog) {
        // Uses the dialog's toString, and prints only while AutoTrackConstants.isDebug is true.
        AutoTrackLogger.d("dialog show : " + dialog);
    }

    public void dismissDialog(Object dialog) {
        AutoTrackLogger.d("dialog dismiss : " + dialog);
    }
}
