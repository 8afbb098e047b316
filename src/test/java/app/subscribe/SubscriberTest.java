package app.subscribe;

import static org.junit.Assert.assertEquals;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;

import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;
import app.conn.manager.Connection;

import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A subscribe or unsubscribe whose send fails while connected is resent when the channel is up
 * again; the caller hears one answer. The connection config is the one the app's start set.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    /**
     * Tests compare the list's toString, so one failure with code -1 reads "[fail -1]".
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onSuccess(JSONObject json) {
            answers.add("success");
        }

        @Override
        public void onFail(int code, Throwable error, JSONObject json) {
            answers.add("fail " + code);
        }
    };
    private FlakyConnection conn;
    private Subscriber subscriber;

    @Before
    public void setUp() {
        conn = new FlakyConnection();
        // The factory always returns this test's connection, so every send the manager makes goes
        // through FlakyConnection.
        subscriber = new Subscriber(new ConnManager(callbacks -> conn, null), "room-1");
    }

    @Test
    public void failedSubscribeIsAnsweredOnce() {
        subscriber.subscribe(callback);
        conn.upAgainAndAnswer();
        // Exactly one entry: the failed first send answered the caller, and neither the resend's
        // success nor the server's reply may add a second.
        assertEquals("[fail -1]", answers.toString());
    }

    @Test
    public void failedUnsubscribeIsAnsweredOnce() {
        subscriber.unsubscribe(callback);
        conn.upAgainAndAnswer();
        assertEquals("[fail -1]", answers.toString());
    }

    /** Connected; its first send fails, later ones are written. */
    private static class FlakyConnection extends Connection {
        private int sends;

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public Future<Void> send(InkeProtocol packet, RequestCallback callback) {
            // Post-increment means only the very first send on this connection fails, with code
            // -1; every later send succeeds.
            if (sends++ == 0) {
                callback.onFail(-1, new IOException("connection reset"), null);
            } else {
                callback.onSuccess(null);
            }
            return null;
        }

        /** The channel comes up again (the resend goes out), then the server answers it. */
        void upAgainAndAnswer() {
            // Reporting the channel active sends the resend, which is the second send and so
            // succeeds.
            notifyChannelActive(null);
            InkeProtocol reply = new InkeProtocol();
            // Both tests get a successful reply with the subscribe command code, including the
            // unsubscribe test.
            reply.cmd = CommandCodes.CMD_SUBSCRIBE;
            reply.rescode = ActionCodes.ACTION_SUCCESS;
            reply.text = "{}";
            notifyPacketReceived(reply);
        }
    }
}
