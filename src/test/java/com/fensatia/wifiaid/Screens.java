package com.fensatia.wifiaid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.fensatia.wifiaid.activity.MainActivity;
import com.fensatia.wifiaid.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the app's tests do as a user: launch it from its launcher entry, follow the screens it
 * opens, read the toast, wait for work on other threads.
 */
public final class Screens {

    /**
     * No instances; the class holds static helpers only.
     */
    private Screens() {
    }

    /** Starts the launcher activity the manifest names. */
    public static SplashActivity launch() {
        // Android creates utilcode's provider, which hands it the application, at process start;
        // Robolectric only on first use, and utilcode would keep the first test's application.
        Utils.init(RuntimeEnvironment.getApplication());
        // A device as the test finds it: Wi-Fi on, not connected, nothing seen or saved.
        wifi(w -> {
            w.setWifiEnabled(true);
            shadowOf(w).setConnectionInfo(null);
            shadowOf(w).setScanResults(new ArrayList<>());
            // Saved networks outlive a test on the first application's manager, so earlier tests'
            // entries are removed here.
            for (WifiConfiguration config : w.getConfiguredNetworks()) {
                w.removeNetwork(config.networkId);
            }
        });
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fensatia.wifiaid");
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Launches the app, agrees if asked, and returns the main screen it opens. */
    public static MainActivity openMain() {
        SplashActivity splash = launch();
        // A finishing splash has already accepted the agreement and moved on without showing the
        // dialog.
        if (!splash.isFinishing()) {
            splash.userAgreeDialog.findViewById(ViewIds.btn_agree).performClick();
        }
        return next(splash, MainActivity.class);
    }

    /** Builds and shows the next started activity of this type, passing others by. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        // Each call takes one started intent off the queue, so intents of other types ahead of the
        // wanted one are dropped; fails when the queue runs dry.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertTrue("no " + type.getSimpleName() + " started", intent != null);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text of the latest toast, plain or in utilcode's own view. */
    public static String toastText() {
        String text = ShadowToast.getTextOfLatestToast();
        // A toast with no plain text is utilcode's own layout, so its text is read from the view.
        return text != null ? text : textIn(ShadowToast.getLatestToast().getView());
    }

    /**
     * Depth first: the first TextView found wins, and null comes back when there is none.
     */
    private static String textIn(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textIn(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Changes the Wi-Fi hardware: the app's WifiManager facade holds the service of the first
     * application in this JVM, the receivers ask the current one; both get the change.
     */
    public static void wifi(Consumer<WifiManager> change) {
        // A set, so a manager that both lookups return is changed once; insertion order puts the
        // facade's manager first.
        Set<Object> managers = new LinkedHashSet<>(Arrays.asList(
                com.fensatia.wifiaid.manager.WifiManager.INSTANCE.getWifiManager(),
                RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)));
        for (Object manager : managers) {
            change.accept((WifiManager) manager);
        }
    }

    /** A connection to ssid/bssid as the platform reports it. */
    public static WifiInfo connection(String ssid, String bssid, int rssi, int linkSpeed) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(linkSpeed);
        return info;
    }

    public static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        // The last argument is the frequency, and every result gets the same one.
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
    }

    /** The platform connects to ssid/bssid and says so. */
    public static void connectedTo(String ssid, String bssid, int rssi, int linkSpeed) {
        wifi(w -> shadowOf(w).setConnectionInfo(connection(ssid, bssid, rssi, linkSpeed)));
        // Sent on the current application, so its receivers see a connected Wi-Fi network.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // Runs the receivers' posted work before returning, so callers can assert straight away.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done holds, for at most timeoutMs of real time. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Idles once up front, so a condition that pending work already meets returns without
        // sleeping.
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            // Fails the test, rather than returning, once the time is up and done is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
