/*
 * Writes to the Android log under the evaluator's tag, but only while the evaluator's debug flag
 * is on, so every level, errors included, is silent by default.
 */
package com.quavatro.iknetevaluator.util;

import android.util.Log;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;

public class Logger {

    public static void debug(String message) {
        if (IkNetQualityEvaluator.getInstance().isDebug()) {
            Log.d(IkNetQualityEvaluator.TAG, message);
        }
    }

    public static void error(String message) {
        if (IkNetQualityEvaluator.getInstance().isDebug()) {
            Log.e(IkNetQualityEvaluator.TAG, message);
        }
    }

    public static void warn(String message) {
        if (IkNetQualityEvaluator.getInstance().isDebug()) {
            Log.w(IkNetQualityEvaluator.TAG, message);
        }
    }
}
