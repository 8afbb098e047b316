/*
 * Static helpers: a size-capped append for the report queues, an Android connectivity check used
 * by evaluateQuality, and a two-decimal formatter used by the report toString methods.
 */
package com.quavatro.iknetevaluator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EvaluatorUtils {

    private static DecimalFormat decimalFormat;

    /**
     * Adds t to the queue, dropping the oldest element once the queue holds queueLimit elements.
     */
    public static <T> void addBounded(T t, ConcurrentLinkedQueue<T> concurrentLinkedQueue, int queueLimit) {
        // A null item, a null queue or a limit of 0 or less makes the call do nothing.
        if (t != null && concurrentLinkedQueue != null && queueLimit > 0) {
            // Size check and poll are not atomic, so concurrent adders can briefly exceed the
            // limit; the next add polls back down to it.
            while (concurrentLinkedQueue.size() >= queueLimit) {
                concurrentLinkedQueue.poll();
            }
            concurrentLinkedQueue.add(t);
        }
    }

    /**
     * Throws IllegalArgumentException for a null context, and returns true when no
     * ConnectivityManager exists or a platform call throws.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Logger.error("connectivityManager is null.");
                return true;
            }
            try {
                // getActiveNetwork arrived in API 23, so older releases use NetworkInfo, where a
                // null active info counts as connected.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        return activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
                    } else {
                        return true;
                    }
                } else {
                    NetworkCapabilities networkCapabilities;
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    } else {
                        networkCapabilities = null;
                    }
                    // From API 23, no active network or no capabilities gives false.
                    if (networkCapabilities == null) {
                        return false;
                    }
                    // Requires the validated capability, which the system sets once it has
                    // confirmed the network reaches the internet, not merely that a link is up.
                    return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            } catch (Throwable th) {
                th.printStackTrace();
                return true;
            }
        } else {
            throw new IllegalArgumentException("context can not be null.");
        }
    }

    /**
     * Example: 3.14159 gives 3.14 and 0.5 gives 0.50; at least one integer digit is kept, so 0.004
     * gives 0.00, and the decimal separator follows the default locale.
     */
    public static synchronized String formatDouble(double value) {
        try {
            // Created lazily; DecimalFormat is not thread safe, so this shared instance is used
            // under the class lock.
            if (decimalFormat == null) {
                decimalFormat = new DecimalFormat("#0.00");
            }
            return decimalFormat.format(value);
        } catch (Exception e) {
            // Any formatting error falls back to the plain String.valueOf form.
            return String.valueOf(value);
        }
    }
}
