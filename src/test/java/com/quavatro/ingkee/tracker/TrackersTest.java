/*
 * Runs the tracker against TCP and HTTP servers started once for the class, then polls the HTTP
 * server's recorded /log/upload requests. One test checks that events sent while tracking is
 * disabled wait until it is enabled. Another checks that an upload answered with 500 is kept and
 * resent by the worker without a new send. A third checks that the atom map still classes a
 * cellular link when phone-state permission is denied. The helpers poll up to a deadline while
 * running the main looper.
 */
package com.quavatro.ingkee.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * Trackers inside the started app: both SDK stages ran from WifiaidApplication, so uploads go to
 * the service info's CLIENT_LOG_UPLOAD on the HTTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    /**
     * Shared by every test for the class's lifetime; the HTTP server is built on top of it, so it
     * starts first and stops last.
     */
    private static TcpStandIn tcp;
    private static HttpStandIn http;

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
    public void eventsWaitWhileDisabledAndUploadWithTheAtomQueryOnEnable() {
        Trackers.getInstance().setEnable(false);
        Trackers.getInstance().sendTrackData(new Payload("held"), "test_held", "quality", false);
        // Waits a full second for an upload that must not come; null means the held event was not
        // sent while disabled.
        assertNull(awaitLog(http, "test_held", 1000));

        Trackers.getInstance().setEnable(true);
        HttpStandIn.Request upload = awaitUpload(http, "test_held", 10000);
        assertNotNull(upload);
        assertEquals("POST", upload.method);
        // These are query parameters the upload URL is expected to carry; the & before seq means
        // it isn't the first parameter.
        assertTrue(upload.query, upload.query.contains("osversion=android_35"));
        assertTrue(upload.query, upload.query.contains("&seq="));
        // A timeout of 0 still makes one pass of awaitUpload's do-while, so this only reads what
        // is already recorded.
        JsonObject log = awaitLog(http, "test_held", 0);
        assertEquals("quality", log.get("log_type").getAsString());
        assertEquals("held", log.getAsJsonObject("data").get("name").getAsString());
    }

    @Test
    public void failedUploadIsKeptAndSentOnTheNextTick() throws Exception {
        // The normal server is stopped so that a server answering 500 to everything can take its
        // port.
        http.stop();
        List<String> refused = new CopyOnWriteArrayList<>();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", HttpStandIn.DEFAULT_PORT), 0);
        failing.createContext("/", exchange -> {
            // Bodies are gathered on the server's handler thread, hence the copy-on-write list
            // that the loop below reads.
            refused.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A length of -1 sends the 500 with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            Trackers.getInstance().sendTrackData(new Payload("retry"), "test_retry", "quality", false);
            long end = System.currentTimeMillis() + 10000;
            while (refused.stream().noneMatch(body -> body.contains("test_retry")) && System.currentTimeMillis() < end) {
                idle();
            }
            assertTrue(refused.stream().anyMatch(body -> body.contains("test_retry")));
        } finally {
            failing.stop(0);
        }
        // The field is reassigned so that later tests and stopStandIns use the restarted server.
        http = new HttpStandIn(tcp);
        http.start();
        // Nothing holding the event has reached the new server yet, so the upload awaited below
        // has to come from the retry.
        assertFalse(http.requests().stream().anyMatch(r -> r.body.contains("test_retry")));
        // no new send and no enabling: only the worker's 10 s tick sends it again
        assertNotNull(awaitUpload(http, "test_retry", 25000));
    }

    /** A cellular link while READ_PHONE_STATE is not granted still gives the atom map, classed from its APN. */
    @Test
    public void cellularLinkWithoutPhoneStatePermissionStillGivesTheAtomMap() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE"); // the shadow's instance has none
        shadowOf(mobile).setExtraInfo("cmnet");
        // Makes the mobile link the active network, while the telephony shadow below reports LTE
        // and denies READ_PHONE_STATE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setReadPhoneStatePermission(false);

        TrackerAtomManager.getInstance().init(app);
        // The expected 3G differs from the LTE type set above, which matches a class taken from
        // the cmnet APN rather than from the network type.
        assertEquals("3G", TrackerAtomManager.getInstance().getAtomMap().get("conn"));
    }

    /** The first /log/upload request holding an event of this id, polled until timeoutMs. */
    private static HttpStandIn.Request awaitUpload(HttpStandIn http, String eventId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (HttpStandIn.Request request : http.requests()) {
                // Matching the compact "event_id":"<id>" text relies on the body being serialized
                // without spaces.
                if (request.path.equals("/log/upload") && request.body.contains("\"event_id\":\"" + eventId + "\"")) {
                    return request;
                }
            }
            idle();
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The first uploaded log of this event id, polled until timeoutMs; null if none came. */
    public static JsonObject awaitLog(HttpStandIn http, String eventId, long timeoutMs) {
        // Parses the logs only once awaitUpload has seen the id in some upload body, then returns
        // the first log whose event_id equals it.
        return awaitUpload(http, eventId, timeoutMs) == null ? null
                : logs(http).stream().filter(log -> log.get("event_id").getAsString().equals(eventId)).findFirst().get();
    }

    /** Every uploaded log, in the order sent. */
    public static List<JsonObject> logs(HttpStandIn http) {
        List<JsonObject> logs = new ArrayList<>();
        for (HttpStandIn.Request request : http.requests()) {
            if (request.path.equals("/log/upload")) {
                for (JsonElement log : JsonParser.parseString(request.body).getAsJsonObject().getAsJsonArray("logs")) {
                    logs.add(log.getAsJsonObject());
                }
            }
        }
        return logs;
    }

    public static void idle() {
        // Runs the main looper's due tasks, then sleeps 50 ms so background threads can progress
        // between polls; an interrupt is flagged again rather than swallowed.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serialized as an event's data; the field name becomes the data.name key that the first test
     * reads back.
     */
    static class Payload {
        final String name;

        Payload(String name) {
            this.name = name;
        }
    }
}
