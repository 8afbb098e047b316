/*
 * Exercises push delivery over the long connection. Before each test, one recording listener is
 * registered and the user is logged in, if needed. Messages are then pushed through TcpStandIn and
 * their effects are polled for while the main looper runs. Alerts become notifications whose tap
 * hands the link to the listener, and pass-throughs reach it once per taskid. A message flagged
 * for ack is acknowledged, and logout posts an unregister and drives vendor plugins. links and
 * passed are static, so they collect entries across tests in whatever order JUnit runs them.
 */
package com.wellara.luban.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.common.core.SdkManager;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.push.PushFacade;
import app.push.PushListener;
import app.push.PushPluginLoader;
import standin.HttpStandIn;
import standin.TcpStandIn;

/** Job 21: push over the long connection after LuBanComm.start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LuBanCommPushTest {
    /**
     * The payload is itself JSON written as an escaped string, so after formatting it sits as a
     * string value inside the outer message.
     */
    private static final String PAYLOAD = "{\\\"taskid\\\":\\\"%1$s\\\",\\\"link\\\":\\\"app://x\\\",\\\"timestamp\\\":\\\"1\\\",\\\"agg_type\\\":\\\"a\\\"}";
    /**
     * %1$s is the taskid and %2$s the needack flag. ALERT carries an aps.alert block that PASS
     * lacks, and the tests expect the first to show a notification and the second to reach
     * onPassThrough.
     */
    private static final String ALERT = "{\"taskid\":\"%1$s\",\"needack\":%2$s,\"agg_type\":\"a\",\"body\":{\"channel_id\":\"wifiaid_push_default\","
            + "\"aps\":{\"alert\":{\"title\":\"T\",\"body\":\"B\",\"image\":\"\",\"small_image_url\":\"\"}},\"payload\":\"" + PAYLOAD + "\"}}";
    private static final String PASS = "{\"taskid\":\"%1$s\",\"needack\":%2$s,\"agg_type\":\"a\",\"body\":{\"channel_id\":\"wifiaid_push_default\","
            + "\"payload\":\"" + PAYLOAD + "\"}}";
    private static TcpStandIn tcp;
    private static HttpStandIn http;
    private static final List<String> links = new CopyOnWriteArrayList<>();
    private static final List<String> passed = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        tcp = new TcpStandIn();
        tcp.start();
        http = new HttpStandIn(tcp);
        http.start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        http.stop();
        tcp.stop();
    }

    /** Logs in as uid 7 unless still logged in, with a listener that records links and pass-throughs. */
    @Before
    public void start() {
        // LuBanComm is a singleton that keeps its listeners across tests, so the recorder is
        // registered only while none is there.
        if (LuBanComm.getInstance().getPushListeners().isEmpty()) {
            LuBanComm.getInstance().registerPushListener(new PushListener() {
                @Override
                public boolean canHandle(Context context, int channelType, JSONObject json) {
                    return true;
                }

                @Override
                public void onLinkNotification(Context context, int channelType, String link) {
                    links.add(link);
                }

                @Override
                public void onPassThrough(Context context, int channelType, JSONObject json) {
                    passed.add(json.optString("taskid"));
                }
            });
        }
        // Logs in only when the connection isn't available, which is the case the first time and
        // again after a test that stops it.
        if (!LuBanComm.getInstance().isAvailable()) {
            // The app's /conn/config request has to have been seen before the key preference is
            // written and login starts.
            await(() -> http.requests().stream().anyMatch(r -> r.path.equals("/conn/config")));
            tcp.writeRsaPref(RuntimeEnvironment.getApplication());
            // -1 marks that no callback has come yet; the atomic lets the callback set it from
            // another thread while await polls.
            AtomicInteger code = new AtomicInteger(-1);
            LuBanComm.getInstance().start(7, (c, msg, json) -> code.set(c));
            await(() -> code.get() == ConnCallback.CODE_SUCCESS);
        }
    }

    @Test
    public void alertInForegroundBecomesNotificationWhoseTapHandsLinkToListener() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                1, new String[]{app.getPackageName()});
        // Reports the app's own process as foreground to the activity manager, and a notification
        // is still expected.
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(foreground));
        assertEquals(1, tcp.push(String.format(ALERT, "t1", false), false));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(SdkManager.PUSH_CHANNEL_ID, n.getChannelId());
        assertEquals("a", n.getGroup());
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));

        // Starts the dispatcher activity with the intent saved in the notification's content
        // intent, as a tap on it would.
        Robolectric.buildActivity(InkePushDispatcher.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("app://x"), links);
        // The tap is also expected to upload an lb_push_click log.
        await(() -> http.requests().stream().anyMatch(r -> r.path.equals("/log/upload") && r.body.contains("lb_push_click")));
    }

    @Test
    public void passThroughReachesListenerOncePerTaskId() throws Exception {
        tcp.push(String.format(PASS, "t2", false), false);
        // The duplicate of t2 must be dropped.
        tcp.push(String.format(PASS, "t2", false), false);
        tcp.push(String.format(PASS, "t3", false), false);
        await(() -> passed.contains("t3"));
        // Compared from the first t2 onward, since passed may already hold taskids from tests that
        // ran earlier.
        assertEquals(List.of("t2", "t3"), passed.subList(passed.indexOf("t2"), passed.size()));
    }

    @Test
    public void ackedPushIsAcknowledgedThenDelivered() throws Exception {
        tcp.push(String.format(PASS, "t4", true), true);
        await(() -> passed.contains("t4"));
        // Only t4 is expected among the acks, since the other pushes are sent with needack false.
        assertEquals(List.of("t4"), tcp.acked());
    }

    @Test
    public void stopWithLogoutPushPostsUnregister() {
        int[] code = {-1};
        LuBanComm.getInstance().stop(true, (c, msg, json) -> code[0] = c);
        // Read right after stop returns, so the callback must have run synchronously.
        assertEquals(ConnCallback.CODE_SUCCESS, code[0]);
        await(() -> http.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("/push/register")
                && r.body.contains("\"id\":\"7\"")));
    }

    /** Vendor plugins register by device id and at login, and unregister at logout. */
    @Test
    public void vendorPluginsRegisterAtLoginAndUnregisterAtLogout() {
        List<String> calls = new CopyOnWriteArrayList<>();
        VendorPushPlugin plugin = new VendorPushPlugin() {
            public void register(Context context) { calls.add("register"); }
            public void unregister(Context context) { calls.add("unregister"); }
            public String name() { return "recording"; }
            public void registerDelayed(Context context, long delay) { calls.add("registerDelayed " + delay); }
            public void unregisterDelayed(Context context, long delay) { calls.add("unregisterDelayed " + delay); }
        };
        // The plugin list belongs to the singleton loader, so the finally block removes the
        // recorder for later tests.
        PushPluginLoader.getInstance().getPlugins().add(plugin);
        try {
            PushFacade.getInstance().registerByDeviceId();
            // Logging out and then calling start() to log in again puts one call of each kind in
            // the list.
            LuBanComm.getInstance().stop(true, null);
            start();
            await(() -> calls.size() == 3);
            // Sorted because the three calls may arrive in any order.
            assertEquals(List.of("register", "registerDelayed 7", "unregisterDelayed 7"),
                    calls.stream().sorted().collect(Collectors.toList()));
        } finally {
            PushPluginLoader.getInstance().getPlugins().remove(plugin);
        }
    }

    /** Polls for up to 10 s, running the main looper's due tasks between polls. */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
        // The final check evaluates the condition once more and lists the recorded requests in the
        // failure message.
        assertTrue("not reached in 10 s; requests: " + http.requests(), condition.getAsBoolean());
    }
}
