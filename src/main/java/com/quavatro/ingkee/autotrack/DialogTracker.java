/*
 * Dialog show and dismiss hooks are logged with the dialog's class name and then forwarded to
 * DialogHelper's singleton. The dialog must be non-null, because getClass is called before
 * forwarding.
 */
package com.quavatro.ingkee.autotrack;

import android.util.Log;

import com.quavatro.ingkee.autotrack.monitor.utils.DialogHelper;

public class DialogTracker {

    private static final String TAG = "DialogTracker";

    public static void trackDialogDismiss(Object dialogInstance) {

        Log.i(TAG, "---trackDialogDismiss--" + dialogInstance.getClass().getName());

        DialogHelper.getInstance().dismissDialog(dialogInstance);
    }

    public static void trackDialogShow(Object dialogInstance) {

        Log.i(TAG, "---trackDialogShow--" + dialogInstance.getClass().getName());

        DialogHelper.getInstance().showDialog(dialogInstance);
    }
}
