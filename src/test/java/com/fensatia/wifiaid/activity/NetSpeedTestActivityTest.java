/*
 * Runs the speed test screen as a user would, reached from the main screen or built directly, and
 * reads its labels, progress dialog and toasts. For the successful runs, a local TCP and HTTP
 * server pair serves the speed file. The other cases use no server at all, a ServerSocket that
 * accepts but never answers, and a JDK HttpServer that sends 100 bytes. Each case waits on the
 * button label turning to 重新测速 or on a new toast, running the main looper while it polls.
 */
package com.fensatia.wifiaid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.widget.TextView;

import com.fensatia.wifiaid.Screens;
import com.fensatia.wifiaid.ViewIds;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.HttpStandIn;
import standin.TcpStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetSpeedTestActivityTest {

    private TcpStandIn tcp;
    private HttpStandIn http;

    /**
     * Stops the servers only when startServers ran: the second case never starts them, and the
     * third stops them itself and then nulls http.
     */
    @After
    public void stopServers() throws Exception {
        if (http != null) {
            http.stop();
            tcp.stop();
        }
    }

    private void startServers() throws Exception {
        tcp = new TcpStandIn();
        tcp.start();
        http = new HttpStandIn(tcp);
        http.start();
    }

    private static String text(NetSpeedTestActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True while a live thread named speed-test exists; the second case uses it to see the run end
     * after the screen is paused.
     */
    private static boolean speedTestRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("speed-test") && t.isAlive());
    }

    @Test
    public void measuresDelayDownloadAndUpload() throws Exception {
        startServers();
        MainActivity main = Screens.openMain();
        main.findViewById(ViewIds.layout_speed_test).performClick();
        NetSpeedTestActivity screen = Screens.next(main, NetSpeedTestActivity.class);

        screen.findViewById(ViewIds.btn_start_test).performClick();
        // The progress dialog must be showing right after the tap and must be hidden once the
        // label has changed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Screens.waitFor(() -> text(screen, ViewIds.btn_start_test).equals("重新测速"), 30000);

        assertFalse(progress.isShowing());
        assertTrue(text(screen, ViewIds.tx_delay).matches("\\d+"));
        assertTrue(text(screen, ViewIds.tx_down_unit).matches("(KB|MB)/s"));
        assertTrue(text(screen, ViewIds.tx_up_unit).matches("(KB|MB)/s"));
        assertTrue(Double.parseDouble(text(screen, ViewIds.tx_up)) > 0);
        // The peak: the final mean, or a higher per-second sample.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("测速完成，最大下载速度为\\d+\\.\\d(KB|MB)/s"));
        // The file is downloaded, then as many bytes are posted back.
        assertEquals("[GET 0 bytes, POST 4194304 bytes]", http.requests().stream()
                .filter(r -> r.path.equals("/cdn/speedtest.bin")).map(r -> r.method + " " + r.body)
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void noAnswerTimesOutAndLeavingStops() throws Exception {
        Screens.openMain();
        ActivityController<NetSpeedTestActivity> controller =
                Robolectric.buildActivity(NetSpeedTestActivity.class).setup();
        NetSpeedTestActivity screen = controller.get();

        // Nothing listens on the speed URL: the final speed is 0.
        screen.findViewById(ViewIds.btn_start_test).performClick();
        Screens.waitFor(() -> text(screen, ViewIds.btn_start_test).equals("重新测速"), 10000);
        assertEquals("测速超时，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("0.0", text(screen, ViewIds.tx_down));
        assertEquals("B/s", text(screen, ViewIds.tx_down_unit));

        // A server that never answers, and the user leaves before the 2 s timeout.
        try (ServerSocket silent = new ServerSocket(18480, 5, InetAddress.getByName("127.0.0.1"))) {
            // An unchanged toast count after pausing shows that the cut-off run showed neither a
            // result toast nor a timeout toast.
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(ViewIds.btn_start_test).performClick();
            // Pausing only after getTesting turns true makes sure the run is already under way
            // when the user leaves.
            Screens.waitFor(screen::getTesting, 5000);
            controller.pause();
            Screens.waitFor(() -> !speedTestRunning(), 10000);
            ShadowLooper.idleMainLooper();
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void aSecondTapIsIgnoredAndASecondRunReportsItsOwnPeak() throws Exception {
        startServers();
        Screens.openMain();
        NetSpeedTestActivity screen = Robolectric.buildActivity(NetSpeedTestActivity.class).setup().get();

        screen.findViewById(ViewIds.btn_start_test).performClick();
        // The second tap lands while the first run is still going, so exactly one GET of the speed
        // file may reach the server.
        screen.findViewById(ViewIds.btn_start_test).performClick();
        Screens.waitFor(() -> text(screen, ViewIds.btn_start_test).equals("重新测速"), 30000);
        assertEquals(1, http.requests().stream()
                .filter(r -> r.method.equals("GET") && r.path.equals("/cdn/speedtest.bin")).count());

        // Run again on the same screen against a server that sends only 100 bytes.
        http.stop();
        tcp.stop();
        // Nulling http keeps stopServers from stopping these already stopped servers a second
        // time.
        http = null;
        HttpServer small = HttpServer.create(new InetSocketAddress("127.0.0.1", 18480), 0);
        small.createContext("/", x -> {
            // Declares a 100-byte length and writes exactly 100 bytes, so the second run measures
            // only this tiny download and its toast must match the labels this run set.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write(new byte[100]);
            x.close();
        });
        small.start();
        try {
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(ViewIds.btn_start_test).performClick();
            // Waits on a new toast rather than on the label, which already reads 重新测速 from the
            // first run.
            Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
            assertEquals("测速完成，最大下载速度为" + text(screen, ViewIds.tx_down)
                    + text(screen, ViewIds.tx_down_unit), ShadowToast.getTextOfLatestToast());
        } finally {
            small.stop(0);
        }
    }
}
