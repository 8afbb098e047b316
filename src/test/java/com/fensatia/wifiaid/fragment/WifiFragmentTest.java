/*
 * Tests the Wi-Fi fragment on the main screen by setting shadow system state and then prompting
 * the fragment through clicks or broadcasts. The network helper sets the active network type,
 * Screens.wifi and Screens.connectedTo set scan results and connection info, and each check reads
 * back view visibility, texts and the resource id an ImageView's drawable came from. The
 * one-second speed-up delay is driven by advancing the main looper.
 */
package com.fensatia.wifiaid.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.fensatia.wifiaid.R;
import com.fensatia.wifiaid.Screens;
import com.fensatia.wifiaid.ViewIds;
import com.fensatia.wifiaid.activity.MainActivity;
import com.fensatia.wifiaid.widget.SpeedUpDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A negative type clears the active network, meaning no connection; any other value installs a
     * connected NetworkInfo of that ConnectivityManager type.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Robolectric records the resource id a drawable was created from, so icons can be compared as
     * R.mipmap ids.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statusShowsNetworkTypeAndTheConnectedWifi() throws Exception {
        MainActivity main = Screens.openMain();
        View status = main.findViewById(ViewIds.layout_wifi);

        network(ConnectivityManager.TYPE_WIFI);
        Screens.connectedTo("Home", "00:00:00:00:00:02", -60, 72);
        // Polls for up to 10 s until the delay text ends in " MS", and only then reads the other
        // status fields.
        Screens.waitFor(() -> text(main.getWindow().getDecorView(), ViewIds.tv_wifi_delay).endsWith(" MS"), 10000);

        assertEquals(R.mipmap.wifi_connect, imageOf(main.findViewById(ViewIds.img_network_type)));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, main.findViewById(ViewIds.tv_un_wifi).getVisibility());
        assertEquals("Home", text(status, ViewIds.tv_wifi_name));
        assertEquals("72k/s", text(status, ViewIds.tv_wifi_speed));
        // -60 dBm falls in the -51 to -70 band of the signal text mapping.
        assertEquals("信号较好", text(status, ViewIds.tv_wifi_level));
        assertTrue(text(status, ViewIds.tv_wifi_delay).matches("\\d+ MS"));

        network(ConnectivityManager.TYPE_MOBILE);
        // The connectivity broadcast makes the fragment re-read the network type; idling the main
        // looper delivers it before the checks run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // On mobile data the traffic icon shows, and the Wi-Fi status gives way to the
        // not-on-Wi-Fi text.
        assertEquals(R.mipmap.traffic, imageOf(main.findViewById(ViewIds.img_network_type)));
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.tv_un_wifi).getVisibility());

        network(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.wifi_unconnect, imageOf(main.findViewById(ViewIds.img_network_type)));
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void refreshListsNetworksConnectedFirst() throws Exception {
        MainActivity main = Screens.openMain();
        // The location permission is asked for while it is missing.
        assertEquals(UtilsTransActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = main.findViewById(ViewIds.list_wifi);

        Screens.wifi(w -> {
            shadowOf(w).setConnectionInfo(Screens.connection("Home", "00:00:00:00:00:02", -45, 72));
            // Four scan results, one with an empty SSID; only three rows are expected, so the
            // empty one is left out.
            shadowOf(w).setScanResults(new ArrayList<>(Arrays.asList(
                    Screens.scan("", "00:00:00:00:00:00", "[ESS]", -40),
                    Screens.scan("Cafe", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -75),
                    Screens.scan("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -45),
                    Screens.scan("Open", "00:00:00:00:00:03", "[ESS]", -90))));
        });
        main.findViewById(ViewIds.img_refresh).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Refresh shows a progress dialog and the list is read once that dialog is dismissed,
        // polling for up to 5 s.
        Screens.waitFor(() -> !progress.isShowing(), 5000);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(ViewIds.tv_no_wifi).getVisibility());
        // Home comes first because it is connected, even though Cafe was scanned before it; the
        // icons combine connected state with signal level: Home at -45 gets level4, Cafe at -75
        // gets level2 and Open at -90 gets level1.
        String[] names = {"Home", "Cafe", "Open"};
        int[] icons = {R.mipmap.wifi_connect_level4, R.mipmap.wifi_unconnect_level2, R.mipmap.wifi_unconnect_level1};
        for (int i = 0; i < names.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            TextView name = row.findViewById(ViewIds.tv_wifi_name);
            assertEquals(names[i], name.getText().toString());
            assertEquals(app.getColor(i == 0 ? R.color.wifi_connect : R.color.wifi_unconnect), name.getCurrentTextColor());
            // Only the connected row shows the connect-state layout and uses the connected text
            // colour.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(ViewIds.layout_connect_state).getVisibility());
            assertEquals(icons[i], imageOf(row.findViewById(ViewIds.img_wifi_state)));
        }

        // An empty scan delivered through the scan-results broadcast empties the list and shows
        // the no-Wi-Fi text.
        Screens.wifi(w -> shadowOf(w).setScanResults(new ArrayList<>()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.tv_no_wifi).getVisibility());
    }

    @Test
    public void speedUpShowsAFigureAfterASecond() {
        MainActivity main = Screens.openMain();

        // Runs the flow twice, closing the dialog once with each of its two close views.
        for (int close : new int[] {ViewIds.img_close, ViewIds.tv_close}) {
            main.findViewById(ViewIds.layout_speed_up).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // After one second of looper time the progress dialog is dismissed and a SpeedUpDialog
            // becomes the latest dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

            Dialog speedUp = ShadowDialog.getLatestDialog();
            assertFalse(progress.isShowing());
            assertTrue(speedUp instanceof SpeedUpDialog && speedUp.isShowing());
            String figure = ((TextView) speedUp.findViewById(ViewIds.tv_speed_count)).getText().toString();
            // The figure must be a whole percentage from 30 to 50 inclusive.
            assertTrue(figure, figure.matches("(3\\d|4\\d|50)%"));
            speedUp.findViewById(close).performClick();
            assertFalse(speedUp.isShowing());
        }
    }

    @Test
    public void speedUpAfterTheScreenIsGoneShowsNothing() {
        Screens.openMain();
        // A second MainActivity is built so that it can be destroyed while its speed-up delay is
        // still pending.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(ViewIds.layout_speed_up).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The progress dialog stays the latest one, so the destroyed screen's pending speed-up
        // opened no dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
