package com.wellara.luban.comm.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.wellara.luban.comm.conn.core.dispatch.MsgListener;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

import app.backup.http.HttpBackManager;
import app.conn.config.IpManager;
import app.conn.core.ConnConfigStore;
import app.conn.send.SendRequest;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * LuBanComm's public calls against the TCP and HTTP stand-ins: config refresh, start (connect,
 * handshake, login, heartbeat) and stop, reconnect, subscribe and push, send and history sync,
 * and the HTTP backup. LuBanComm is one per JVM, so each test starts it when it is not logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class LuBanCommTest {
    private static final long UID = 1001;
    /** Ports of this class's own stand-ins, apart from the defaults other test classes use. */
    private static final int TCP_PORT = 18581, HTTP_PORT = 18580;
    private static final String CONFIG_URL = "http://127.0.0.1:" + HTTP_PORT + "/conn/config";
    private static TcpStandIn tcp;
    private static HttpStandIn http;
    /**
     * The same object in every test, so a connection, subscription or listener left by one test is
     * still there in the next.
     */
    private final LuBanComm comm = LuBanComm.getInstance();
    /**
     * Copy-on-write lists because listeners and callbacks run on threads other than the test's
     * while the test thread reads them.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Keeps only each delivered JSON's "note" (optString gives "" when it is absent), so a test
     * can count deliveries of one message by its note.
     */
    private final MsgListener listener = json -> messages.add(json.optString("note"));

    @BeforeClass
    public static void startStandIns() throws Exception {
        tcp = new TcpStandIn();
        tcp.start(TCP_PORT);
        http = new HttpStandIn(tcp);
        http.start(HTTP_PORT);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        http.stop();
        tcp.stop();
    }

    @Test
    public void configRefreshAppliesNewHostList() throws Exception {
        TcpStandIn otherTcp = new TcpStandIn();
        otherTcp.start(18591);
        HttpStandIn otherHttp = new HttpStandIn(otherTcp);
        otherHttp.start(18590);
        try {
            comm.refreshConfigUrl("http://127.0.0.1:18590/conn/config");
            await(() -> String.valueOf(IpManager.getHosts()).equals("[127.0.0.1:18591]"));
            assertTrue(otherHttp.requests().get(0).query.contains("cv="));
        } finally {
            otherHttp.stop();
            otherTcp.stop();
        }
        refreshConfig();
    }

    @Test
    public void startLogsInAndHeartbeatsThenStopLogsOut() {
        // Stopping first makes start run from logged out, so codes holds only the start callback's
        // result.
        comm.stop(null);
        listenStates();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        start((code, msg, body) -> codes.add(code));
        // 0x4002 is the heartbeat; waiting for one shows that heartbeats follow the login.
        await(() -> states.contains("login " + UID) && received(0x4002) > 0);
        assertEquals("[0]", codes.toString());
        // Both the handshake (0x4013) and the login (0x4003) reached the server.
        assertTrue(received(0x4013) > 0 && received(0x4003) > 0 && comm.isAvailable());
        comm.stop((code, msg, body) -> codes.add(code));
        // codes is read right after stop with no await, so stop's callback must run before stop
        // returns.
        assertEquals("[0, 0]", codes.toString());
        assertTrue(states.contains("logout") && !comm.isAvailable());
    }

    @Test
    public void stopSendsLogoutToTheServer() {
        loggedIn();
        int logouts = received(0x4004);
        comm.stop(null);
        await(() -> received(0x4004) > logouts);
    }

    @Test
    public void droppedConnectionReconnectsAndHandshakesAgain() {
        loggedIn();
        int handshakes = received(0x4013);
        // Cleared so that the await below can only be met by the login after the drop; drop closes
        // the sockets while the server keeps accepting, so the client can reconnect.
        states.clear();
        tcp.drop();
        await(() -> states.contains("login " + UID));
        // The new connection needs a new handshake, so the 0x4013 count must rise above the count
        // taken before the drop.
        assertTrue(received(0x4013) > handshakes);
    }

    @Test
    public void subscribedPushReachesMessageListenersOnce() throws Exception {
        loggedIn();
        comm.addMsgListener(listener);
        List<JSONObject> filtered = new CopyOnWriteArrayList<>();
        // Asks for event room_msg with type chat; the asserts below expect the push with its ms
        // array narrowed to the chat item only.
        comm.addFilterMsgListener("room_msg", "chat", filtered::add);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        comm.subscribe("room-push", (code, msg, body) -> codes.add(code));
        await(() -> !codes.isEmpty());
        assertEquals("[0]", codes.toString());
        // push returns the number of logged-in clients it reached; 1 means this test's connection
        // alone.
        assertEquals(1, tcp.push("{\"note\":\"pushed\",\"b\":{\"ev\":\"room_msg\"},\"ms\":[{\"tp\":\"chat\"},{\"tp\":\"gift\"}]}", false));
        await(() -> messages.contains("pushed"));
        // Waiting for unsubscribe's code also gives a second delivery of the push time to appear,
        // which the frequency check below rules out.
        comm.unsubscribe("room-push", (code, msg, body) -> codes.add(code));
        await(() -> codes.size() == 2);
        assertEquals("[0, 0]", codes.toString());
        assertEquals(1, Collections.frequency(messages, "pushed"));
        assertEquals("[{\"tp\":\"chat\"}]", filtered.get(0).getJSONArray("ms").toString());
        assertEquals(1, filtered.size());
    }

    @Test
    public void sendGetsItsReplyAndSyncAsksForHistory() throws Exception {
        loggedIn();
        List<String> replies = new CopyOnWriteArrayList<>();
        comm.send(request("req-1", (code, msg, body) -> replies.add(code + " " + body)));
        await(() -> !replies.isEmpty());
        // gid and clientId are cut out with a regex because their values change from run to run;
        // what is left must equal the reply body exactly.
        assertEquals("0 {\"b\":{\"id\":\"req-1\"}}", replies.get(0).replaceAll(",\"(gid|clientId)\":\"[^\"]*\"", ""));

        comm.addMsgListener(listener);
        // Pushed once over TCP before the sync, so that the sync can deliver the same note again,
        // making two.
        tcp.push("{\"note\":\"earlier\"}", false);
        await(() -> messages.contains("earlier"));
        comm.syncHistoryMsg("room-history", (code, msg, body) -> replies.add("sync " + code));
        await(() -> Collections.frequency(messages, "earlier") == 2);
        assertTrue(replies.contains("sync 0"));
    }

    @Test
    public void httpBackupDeliversWhileTcpIsDown() throws Exception {
        loggedIn();
        comm.addMsgListener(listener);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        comm.subscribe("room-backup", (code, msg, body) -> codes.add(code));
        await(() -> !codes.isEmpty());
        // Closing the server and every client leaves the client with no connection and nothing to
        // reconnect to until start runs again.
        tcp.stop();
        try {
            await(() -> !comm.isAvailable());
            assertEquals(0, tcp.push("{\"note\":\"backed-up\"}", false));
            await(() -> messages.contains("backed-up"));
            // The backup request went to /backup and named the topic subscribed above.
            assertTrue(http.requests().stream().anyMatch(r -> r.path.equals("/backup") && r.body.contains("room-backup")));
        } finally {
            tcp.start(TCP_PORT);
        }
    }

    /** clearCache drops the backup URI with the rest of the connection cache. */
    @Test
    public void clearCacheDropsTheBackupUri() {
        // A config is loaded first so that a backup URI exists before clearCache is called.
        comm.refreshConfigUrl(CONFIG_URL);
        await(() -> HttpBackManager.pickUri() != null);
        comm.clearCache();
        assertNull(HttpBackManager.pickUri());
        refreshConfig();
    }

    /** Refusals the calls rest on: not logged in (1004), started twice (2001), subscribed twice (3001). */
    @Test
    public void callsOutsideTheirStateAreRefused() throws Exception {
        // Stopping first makes the first send and the first subscribe meet the logged-out state.
        comm.stop(null);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        ConnCallback callback = (code, msg, body) -> codes.add(code);
        comm.send(request("req-2", callback));
        comm.subscribe("room-refused", callback);
        loggedIn();
        // This start comes while logged in, so it is refused; the subscribe after it is the first
        // one for room-twice and gives 0.
        comm.start(UID, callback);
        comm.subscribe("room-twice", callback);
        // The test waits for all four codes, so the first room-twice subscribe has completed
        // before the repeat, which must find the topic already taken.
        await(() -> codes.size() == 4);
        comm.subscribe("room-twice", callback);
        // The fifth code is asserted without await, so the repeated subscribe must call back
        // before it returns.
        assertEquals("[1004, 1004, 2001, 0, 3001]", codes.toString());
    }

    /** A handshake the server can't read (the built-in key) fails with 2003 and is retried. */
    @Test
    public void refusedHandshakeIsRetriedUntilLoggedIn() {
        comm.stop(null);
        listenStates();
        ConnConfigStore.getContext().getSharedPreferences("RSA-PREF", Context.MODE_PRIVATE).edit().clear().commit();
        refreshConfig();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        comm.start(UID, (code, msg, body) -> codes.add(code));
        await(() -> codes.contains(2003));
        tcp.writeRsaPref(ConnConfigStore.getContext());
        await(() -> states.contains("login " + UID));
        // The start callback saw the 2003 only and was not called again for the login that
        // followed.
        assertEquals("[2003]", codes.toString());
    }

    /** A send whose reply never carries a body (0x4002 is answered empty) ends in the 1001 timeout. */
    @Test
    public void unansweredSendTimesOut() throws Exception {
        loggedIn();
        List<Integer> codes = new CopyOnWriteArrayList<>();
        SendRequest request = request("req-3", (code, msg, body) -> codes.add(code));
        request.route = UInt16.of(0x4002);
        request.timeout = 1;
        comm.send(request);
        await(() -> !codes.isEmpty());
        assertEquals("[1001]", codes.toString());
    }

    /** clearCache forgets the hosts until the next config refresh. */
    @Test
    public void clearCacheForgetsHosts() {
        refreshConfig();
        comm.clearCache();
        assertEquals(null, IpManager.getHosts());
        refreshConfig();
    }

    /** stop ends the thread the connection ran on. */
    @Test
    public void stopEndsTheConnectionsThread() {
        comm.stop(null);
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // The thread that onLogin runs on is recorded so that it can be watched after stop.
        comm.addConnStateListener(new IConnStateListener() {
            @Override
            public void onLogin(long uid) {
                threads.add(Thread.currentThread());
            }
        });
        start(null);
        await(() -> !threads.isEmpty());
        comm.stop(null);
        await(() -> !threads.get(0).isAlive());
    }

    private static SendRequest request(String id, ConnCallback callback) throws Exception {
        SendRequest request = new SendRequest();
        request.route = UInt16.of(0x1234);
        request.id = id;
        request.timeout = 10;
        request.body = new JSONObject().put("b", new JSONObject());
        request.callback = callback;
        return request;
    }

    /** Starts unless logged in, and waits for the state listener to hear the login. */
    private void loggedIn() {
        // Added before any start so that a login begun here lands in this test's states list.
        listenStates();
        if (!comm.isAvailable()) {
            start(null);
            await(() -> states.contains("login " + UID));
        }
    }

    private void listenStates() {
        comm.addConnStateListener(new IConnStateListener() {
            @Override
            public void onLogin(long uid) {
                states.add("login " + uid);
            }

            @Override
            public void onLogout() {
                states.add("logout");
            }
        });
    }

    private void start(ConnCallback callback) {
        // The key is written before start because the handshake is encrypted with the public key
        // read from RSA-PREF.
        tcp.writeRsaPref(ConnConfigStore.getContext());
        refreshConfig();
        comm.start(UID, callback);
    }

    private void refreshConfig() {
        comm.refreshConfigUrl(CONFIG_URL);
        await(() -> String.valueOf(IpManager.getHosts()).equals("[127.0.0.1:" + TCP_PORT + "]"));
    }

    private static int received(int cmd) {
        return (int) tcp.received().stream().filter(f -> f.cmd == cmd).count();
    }

    /** Polls for up to 20 s, running the main looper and advancing its clock between polls. */
    private static void await(BooleanSupplier done) {
        // Each round advances the looper clock by 100 ms and sleeps 50 ms of real time, so 400
        // rounds give at most 20 s of wall time and 40 s of looper time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // One last check after the final round, so that a condition still false at that point
        // fails the test.
        assertTrue(done.getAsBoolean());
    }
}
