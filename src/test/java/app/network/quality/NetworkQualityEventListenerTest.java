/*
 * Drives the app's shared OkHttp client from IKNetworkManager against local TCP and HTTP servers
 * started once for the class, then reads what the network-quality listener produced. It looks in
 * three places: batches uploaded through Trackers and found in the HTTP server's logs, entries in
 * NetworkLogCollector, and RTT reports in IkNetQualityEvaluator. The first test checks that a
 * 30-call batch spanning an interleaved upload leaves out the upload's own requests. The second
 * checks that a DNS failure is logged with code 1004 and a cost bounded by its total.
 */
package app.network.quality;

import static com.quavatro.ingkee.tracker.TrackersTest.awaitLog;
import static com.quavatro.ingkee.tracker.TrackersTest.idle;
import static com.quavatro.ingkee.tracker.TrackersTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.ingkee.network.quality.track.NetworkLogCollector;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.quavatro.ingkee.tracker.Trackers;
import com.wellara.core.network.IKNetworkManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import standin.HttpStandIn;
import standin.TcpStandIn;

/**
 * Per-call metrics of the app's shared HTTP client (installed at the app's start) reach the quality
 * evaluator and, every 30 calls, a moni_network event.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQualityEventListenerTest {

    private static TcpStandIn tcp;
    private static HttpStandIn http;

    /**
     * HttpStandIn is built on the TCP server, so tcp starts first and is stopped last in
     * stopStandIns.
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
    public void thirtyCallsSendAMoniNetworkEventWithoutTheUploadsOwnCalls() throws IOException {
        // Fifteen calls before the upload and fifteen after make 30 app calls, which fill exactly
        // one batch only if the upload's own /log/upload requests are not counted.
        for (int i = 0; i < 15; i++) {
            call();
        }
        // an upload inside the batch goes through the same client
        Trackers.getInstance().sendTrackData(new Object(), "test_upload", "quality", false);
        // awaitLog waits up to 10 s for the upload to be logged; its ts must fall between the
        // batch's start_time and end_time checked below.
        long uploadTs = awaitLog(http, "test_upload", 10000).get("ts").getAsLong();
        for (int i = 0; i < 15; i++) {
            call();
        }
        // Tracking is switched on only after all 30 calls; the loop below then keeps idling for up
        // to 10 s until a logged event's net_infos names the quality page.
        Trackers.getInstance().setEnable(true);

        JsonObject batch = null;
        for (long end = System.currentTimeMillis() + 10000; batch == null && System.currentTimeMillis() < end; idle()) {
            batch = logs(http).stream().map(log -> log.getAsJsonObject("data"))
                    .filter(data -> data.has("net_infos") && data.get("net_infos").getAsString().contains("/h5/quality.html"))
                    .findFirst().orElse(null);
        }
        assertNotNull(batch);
        assertTrue(batch.get("start_time").getAsLong() <= uploadTs && uploadTs <= batch.get("end_time").getAsLong());
        // net_infos arrives as a JSON array encoded in a string, so it is parsed a second time
        // before its 30 entries are counted.
        JsonArray infos = JsonParser.parseString(batch.get("net_infos").getAsString()).getAsJsonArray();
        assertEquals(30, infos.size());
        for (JsonElement info : infos) {
            JsonObject call = info.getAsJsonObject();
            assertNotEquals("/log/upload", call.get("reqPath").getAsString());
            if (call.get("reqPath").getAsString().equals("/h5/quality.html")) {
                assertEquals("200", call.get("respCode").getAsString());
                assertTrue(call.toString(), List.of("GOOD", "BAD", "UNKNOWN", "UNSTABLE").contains(call.get("net_status").getAsString()));
            }
        }
    }

    /** A call that fails on an unknown host costs no more than its total and reaches the evaluator. */
    @Test
    public void unknownHostCallIsCostedFromItsStartAndReported() {
        // Clearing the collector first means the host filter below can only match the entry this
        // test creates.
        NetworkLogCollector.getInstance().getLogs().clear();
        Request request = new Request.Builder().url("http://no-such-host.invalid/quality").build();
        assertThrows(UnknownHostException.class, () -> IKNetworkManager.getInstance().getClient().newCall(request).execute());
        NetworkLogModel log = NetworkLogCollector.getInstance().getLogs().stream()
                .filter(m -> "no-such-host.invalid".equals(m.reqHost)).findFirst().get();
        assertEquals("1004", log.respCode);
        // The model holds cost and total as strings, so both are parsed as doubles before being
        // compared.
        assertTrue(log.cost + " > " + log.total, Double.parseDouble(log.cost) <= Double.parseDouble(log.total));
        assertTrue(IkNetQualityEvaluator.getInstance().getHttpRttReports().stream().anyMatch(r -> r.statusCode == 1004));
    }

    /**
     * Reading the whole body inside try-with-resources finishes each call and releases its
     * connection before the next one starts.
     */
    private static void call() throws IOException {
        Request request = new Request.Builder().url("http://127.0.0.1:" + HttpStandIn.DEFAULT_PORT + "/h5/quality.html").build();
        try (Response response = IKNetworkManager.getInstance().getClient().newCall(request).execute()) {
            response.body().string();
        }
    }
}
