/*
 * Exercises the Wi-Fi detail screen against Robolectric's shadow of the platform WifiManager,
 * reached through the app's WifiManager singleton. Tests open the screen either from a row of the
 * main screen's list after a refresh or directly through WifiDetailActivity.Launcher. They then
 * press connect and read back what landed on the device: a new WPA, WEP or open configuration, a
 * saved one enabled as is, or Wi-Fi just switched on. Outcomes are driven by Screens.connectedTo
 * and by advancing the main looper.
 */
package com.fensatia.wifiaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatia.wifiaid.Screens;
import com.fensatia.wifiaid.ViewIds;
import com.fensatia.wifiaid.manager.WifiManager;
import com.fensatia.wifiaid.widget.WifiConnectDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiDetailActivityTest {

    /**
     * Fixed BSSIDs given to both scan entries and connection info; the detail screen shows the
     * BSSID as its MAC text.
     */
    private static final String HOME = "00:00:00:00:00:02";
    private static final String CAFE = "00:00:00:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The platform manager behind the app's own WifiManager object; its shadow is where saved
     * configurations, enabled networks and the Wi-Fi switch are checked.
     */
    private final android.net.wifi.WifiManager device = WifiManager.INSTANCE.getWifiManager();

    /** The detail screen of this network, opened from the main screen as a list row opens it. */
    private static WifiDetailActivity detail(MainActivity main, ScanResult network) {
        WifiDetailActivity.Launcher.launch(main, network);
        return Screens.next(main, WifiDetailActivity.class);
    }

    /**
     * The platform stores SSIDs wrapped in double quotes, so the name is quoted before comparing;
     * null means no configuration with that SSID exists.
     */
    private static WifiConfiguration saved(android.net.wifi.WifiManager device, String ssid) {
        for (WifiConfiguration config : device.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    private static WifiConnectDialog passwordDialog() {
        // Fails the test unless the newest dialog is a showing WifiConnectDialog, and hands back
        // that password prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiConnectDialog && dialog.isShowing());
        return (WifiConnectDialog) dialog;
    }

    @Test
    public void rowOpensDetailAndPasswordConnects() throws Exception {
        MainActivity main = Screens.openMain();
        Screens.wifi(w -> {
            shadowOf(w).setConnectionInfo(Screens.connection("Home", HOME, -45, 72));
            shadowOf(w).setScanResults(new ArrayList<>(Arrays.asList(
                    Screens.scan("Cafe", CAFE, "[WPA2-PSK-CCMP][ESS]", -75),
                    Screens.scan("Home", HOME, "[WPA2-PSK-CCMP][ESS]", -45))));
        });
        main.findViewById(ViewIds.img_refresh).performClick();
        RecyclerView list = main.findViewById(ViewIds.list_wifi);
        // Rows appear only after the refresh is handled, so the test polls for up to 5 s until
        // both scan results are listed.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2, 5000);

        // Row 0 is Home, the connected network, so its detail hides the connect button; row 1 is
        // Cafe.
        list.getLayoutManager().findViewByPosition(0).performClick();
        WifiDetailActivity current = Screens.next(main, WifiDetailActivity.class);
        assertEquals("Home", ((TextView) current.findViewById(ViewIds.tv_name)).getText().toString());
        assertEquals(View.GONE, current.findViewById(ViewIds.btn_connect).getVisibility());

        list.getLayoutManager().findViewByPosition(1).performClick();
        WifiDetailActivity cafe = Screens.next(main, WifiDetailActivity.class);
        View connect = cafe.findViewById(ViewIds.btn_connect);
        assertEquals("Cafe", ((TextView) cafe.findViewById(ViewIds.tv_name)).getText().toString());
        // -75 dBm falls in the -71 to -80 band, which maps to the same text that the signal table
        // below gives for -71 and -80.
        assertEquals("信号一般", ((TextView) cafe.findViewById(ViewIds.tv_level)).getText().toString());
        assertEquals("需要密码（WPA）", ((TextView) cafe.findViewById(ViewIds.tv_encrpt)).getText().toString());
        assertEquals(CAFE, ((TextView) cafe.findViewById(ViewIds.tv_mac)).getText().toString());
        assertEquals(View.VISIBLE, connect.getVisibility());

        connect.performClick();
        WifiConnectDialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(ViewIds.edit_pwd)).setText("secret88");
        dialog.findViewById(ViewIds.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Confirming a WPA password adds a configuration with the password quoted as preSharedKey
        // and WPA_PSK key management, enables it, and shows a progress dialog while it waits.
        WifiConfiguration added = saved(device, "Cafe");
        assertEquals("\"secret88\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(device).isNetworkEnabled(added.networkId));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // A connection report matching Cafe's SSID and BSSID ends the wait with the success toast,
        // dismisses the progress dialog and hides connect.
        Screens.connectedTo("Cafe", CAFE, -50, 72);
        assertEquals("WiFi连接成功", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, connect.getVisibility());
    }

    @Test
    public void openSavedAndWifiOffConnectPaths() {
        MainActivity main = Screens.openMain();
        // Wi-Fi off: connect turns it on and goes no further.
        device.setWifiEnabled(false);
        // The screen opens while Wi-Fi is off; the first press only switches it back on, adding no
        // configuration and showing no progress dialog.
        WifiDetailActivity off = detail(main, Screens.scan("Open", CAFE, "[ESS]", -60));
        off.findViewById(ViewIds.btn_connect).performClick();
        assertTrue(device.isWifiEnabled());
        assertEquals(null, saved(device, "Open"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // An open network is added without a password.
        off.findViewById(ViewIds.btn_connect).performClick();
        // The second press, with Wi-Fi on, adds this [ESS]-only network with NONE key management
        // and no password prompt.
        WifiConfiguration open = saved(device, "Open");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(device).isNetworkEnabled(open.networkId));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A saved network is enabled as saved, without asking for the password.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Work\"";
        int id = device.addNetwork(config);
        // Counted before connect, so the check below shows that no duplicate configuration was
        // added for a saved network.
        int networks = device.getConfiguredNetworks().size();
        WifiDetailActivity work = detail(main, Screens.scan("Work", HOME, "[WPA2-PSK-CCMP][ESS]", -60));
        work.findViewById(ViewIds.btn_connect).performClick();
        // getLastEnabledNetwork returns a pair whose first element is the network id, which must
        // be the saved one.
        assertEquals(id, (int) shadowOf(device).getLastEnabledNetwork().first);
        assertEquals(networks, device.getConfiguredNetworks().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void noConnectionWithinFiveSecondsFails() {
        WifiDetailActivity cafe = detail(Screens.openMain(), Screens.scan("Cafe", CAFE, "[WEP][ESS]", -75));
        View connect = cafe.findViewById(ViewIds.btn_connect);
        connect.performClick();
        WifiConnectDialog first = passwordDialog();
        ((EditText) first.findViewById(ViewIds.edit_pwd)).setText("wrong");
        first.findViewById(ViewIds.btn_confirm).performClick();
        // For a [WEP] network the quoted password goes into wepKeys[0] rather than preSharedKey.
        assertEquals("\"wrong\"", saved(device, "Cafe").wepKeys[0]);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // Another network connecting is not this one.
        Screens.connectedTo("Home", HOME, -50, 72);
        // 4900 ms of main looper time is just short of the five-second limit, so the progress
        // dialog and getConnecting must both still be on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(progress.isShowing());
        assertTrue(cafe.getConnecting());

        // Another 200 ms brings the total to 5100 ms, past the limit, so the timeout fires:
        // progress is dismissed, connecting turns false, the wrong-password toast shows, connect
        // reappears and a new password dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(progress.isShowing());
        assertFalse(cafe.getConnecting());
        assertEquals("密码错误请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertNotSame(first, passwordDialog());
    }

    @Test
    public void signalLevelAndSecurityTexts() {
        // The values sit on both sides of each band edge: 0 and -50 share the top text, -51 starts
        // the next band, and so on down to -100; -101 gets the bottom text, and so does 10, a
        // positive reading.
        int[] rssi = {0, -50, -51, -70, -71, -80, -81, -100, -101, 10};
        String[] level = {"信号很好", "信号很好", "信号较好", "信号较好", "信号一般", "信号一般",
                "信号较差", "信号较差", "信号很差", "信号很差"};
        for (int i = 0; i < rssi.length; i++) {
            assertEquals(String.valueOf(rssi[i]), level[i], WifiManager.INSTANCE.getSignalLevelText(rssi[i]));
        }
        List<String[]> security = Arrays.asList(
                new String[] {"[WPA2-PSK-CCMP][ESS]", "需要密码（WPA）"},
                new String[] {"[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]", "需要密码（WPA）"},
                new String[] {"[WEP][ESS]", "需要密码（WEP）"},
                new String[] {"[ESS]", "不需密码"});
        for (String[] s : security) {
            // Any WPA tag, even next to WPA2, gives the WPA text; WEP gives its own text, and a
            // bare [ESS] gives the no-password text.
            assertEquals(s[0], s[1], WifiManager.INSTANCE.getSecurityHint(s[0]));
        }
    }
}
