/*
 * Checks what the app's start leaves behind: a push notification channel registered in its group,
 * and a GET to /conn/config that reaches the local HTTP server. That server and its TCP server
 * start once for the class, and their request log is the only thing the second check reads.
 */
package com.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.HttpStandIn;
import standin.TcpStandIn;

/** The started app runs both SDK stages through SdkManager. */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    private static TcpStandIn tcp;
    private static HttpStandIn http;

    /**
     * HttpStandIn takes the TCP server, so that one starts first and is stopped last.
     */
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

    @Test
    public void startedAppCreatesPushChannelAndRefreshesConnConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(SdkManager.PUSH_CHANNEL_ID);
        assertNotNull(channel);
        assertEquals(SdkManager.PUSH_GROUP_ID, channel.getGroup());

        // LuBanComm.init started the config refresh: its GET reaches the stand-in
        long deadline = System.currentTimeMillis() + 10_000;
        // Idles the main looper every 50 ms for up to 10 s, because the request may only go out
        // after queued main-thread work has run.
        while (http.requests().stream().noneMatch(r -> r.method.equals("GET") && r.path.equals("/conn/config"))
                && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The request log serves as the failure message, showing what did arrive when no GET to
        // /conn/config did.
        assertTrue(String.valueOf(http.requests()), http.requests().stream()
                .anyMatch(r -> r.method.equals("GET") && r.path.equals("/conn/config")));
    }
}
