/*
 * Sends a SendRequest through ConnManager and reports the outcome on the request's ConnCallback. A
 * request without an id is sent once, and only send failures are reported. With an id, the hook
 * stamps it into the body and a temporary ConnStateCallback on the session waits for the reply the
 * hook matches. An optional timer reports code 1001 after request.timeout seconds. A matching
 * reply cancels the timer, and the timer removes the listener, so the first of the two ends the
 * wait.
 */
package app.conn.send;

import android.text.TextUtils;
import android.util.Log;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;
import app.conn.manager.Connection;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.util.concurrent.Future;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class MessageSender {

    private final MessageHook hook;
    private final ConnManager manager;
    private final ConnConfig config;
    /**
     * The session is taken once at construction, and all reply listeners are added to and removed
     * from this object.
     */
    private final Connection session;

    public MessageSender(ConnManager manager) {
        this(manager, DefaultMessageHook.DEFAULT);
    }

    public MessageSender(ConnManager manager, MessageHook hook) {
        this.hook = hook;
        this.manager = manager;
        // The config is read once; its scheduler runs the timeout tasks.
        this.config = ConnConfigStore.getRequiredConfig();
        this.session = manager.getSession();
    }

    private SendHandle doSend(SendRequest request) {
        // A null or empty id skips hook.prepare, the reply listener and the timer; onSuccess only
        // logs, so the callback hears only about failures.
        if (TextUtils.isEmpty(request.id)) {
            ConnLogger.warn("SendEx", "send msg without Id, but with callback. callback.onSuccess never will call");
            final InkeProtocol msg = buildMessage(request.route, request.body);
            Future future = manager.send(msg, new RequestCallback() {

                @Override
                public void onFail(int code, Throwable e, JSONObject json) {
                    // A failure without a throwable is reported with an empty message.
                    request.callback.onResponse(code, e == null ? "" : e.getMessage(), json);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    ConnLogger.warn("SendEx", "发送成功, msg: " + request.id);
                }
            });
            // The action cancels the send only while it is still pending, and it tolerates a null
            // future.
            return SendHandle.of(() -> {
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                }
            });
        }

        // The id must be stamped before buildMessage, because that call turns the body into the
        // packet text; later changes to the body would not reach the packet.
        hook.prepare(request, request.id);
        final InkeProtocol expect = buildMessage(request.route, request.body);
        // The timer is created after the listener, so the listener reads it from this holder at
        // the moment a reply arrives.
        AtomicReference<ScheduledFuture<?>> ref = new AtomicReference<>(null);
        // Waits for the reply matching the sent packet, then reports it and unregisters itself
        ConnStateCallback listener = new ConnStateCallback() {

            @Override
            public void onPacketReceived(InkeProtocol reply) {
                Log.i("SendEx", "onChannelRead seq=" + reply.seq + ", text=" + reply.text);
                // Every packet on the session comes through here; one without text is ignored and
                // the listener stays registered.
                if (TextUtils.isEmpty(reply.text)) {
                    return;
                }
                ConnUtils.parseJson(reply.text, json -> {
                    if (hook.isSameConnection(expect, reply)) {
                        ScheduledFuture<?> timeoutTask = ref.get();
                        if (timeoutTask != null && !timeoutTask.isDone()) {
                            timeoutTask.cancel(true);
                        }
                        // A matched reply with no rescode cancels the timer and removes the
                        // listener without calling back.
                        if (reply.rescode != null) {
                            // The rescode is passed through either way; only the message text
                            // depends on ConnUtils.isSuccess.
                            if (ConnUtils.isSuccess(reply)) {
                                request.callback.onResponse(reply.rescode.toInt(), "成功", json);
                            } else {
                                request.callback.onResponse(reply.rescode.toInt(), "失败", json);
                            }
                        }
                        // After this, later packets with the same seq are ignored.
                        session.removeListener(this);
                    }
                });
            }

            // These events are only forwarded to ConnStateEvents, with this listener as the
            // source.
            @Override
            public void onShutdown() {
                ConnStateEvents.fireShutdown(this);
            }

            @Override
            public void onConnectCanceled(HostPort address, long network) {
                ConnStateEvents.fireConnectCanceled(this, address, network);
            }


            @Override
            public void onChannelInActive() {
                ConnStateEvents.fireChannelInactive(this);
            }

            @Override
            public void onConnectFailed(Throwable e, long network) {
                ConnStateEvents.fireConnectFailed(this, e, network);
            }

            @Override
            public void onConnectSuccess(HostPort address, long network) {
                ConnStateEvents.fireConnectSuccess(this, address, network);
            }

            @Override
            public void onChannelActive() {
                ConnStateEvents.fireChannelActive(this);
            }

            @Override
            public void onConnectStart() {
                ConnStateEvents.fireConnectStart(this);
            }

            @Override
            public void onExceptionCaught(Throwable e) {
                ConnStateEvents.fireExceptionCaught(this, e);
            }

            @Override
            public void onLoginSuccess(long uid) {
                ConnStateEvents.fireLoginSuccess(this, uid);
            }

            @Override
            public void onLogoutSuccess() {
                ConnStateEvents.fireLogoutSuccess(this);
            }

            @Override
            public void onUserEvent(Object event) {
                ConnStateEvents.fireUserEvent(this, event);
            }
        };
        // The listener is added before the send starts, so a fast reply is not missed.
        session.addListener(listener);
        Future future = manager.send(expect, new RequestCallback() {

            @Override
            public void onFail(int code, Throwable e, JSONObject json) {
                // A send failure is reported here, while the listener and timer are left running.
                request.callback.onResponse(code, e == null ? "" : e.getMessage(), json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                ConnLogger.warn("SendEx", "发送成功, msg: " + request.id);
            }
        });
        // A null future means there is nothing to wait on, so the listener is removed and no
        // timer is set up.
        if (future == null) {
            session.removeListener(listener);
            return SendHandle.EMPTY;
        }
        // A timeout of zero or less sets no timer, so the listener stays until a matching reply
        // arrives or the handle's action runs.
        if (request.timeout > 0) {
            // On timeout the callback gets code 1001 unless the send itself failed, which it was
            // told already; the listener is removed either way.
            ScheduledFuture<?> f = config.getScheduler().schedule(() -> {
                // With a timeout of 5, a send that succeeded but got no matching reply within 5
                // seconds is reported as 1001.
                if (!future.isDone() || future.isSuccess()) {
                    future.cancel(true);
                    request.callback.onResponse(1001, "发送超时", null);
                }
                session.removeListener(listener);
            }, request.timeout, TimeUnit.SECONDS);
            // The timer is stored only after scheduling, and the listener reads it from here.
            ref.set(f);
        }
        // The action cancels a pending send, removes the listener and cancels the timer, but it
        // never calls the request's callback.
        return SendHandle.of(() -> {
            if (!future.isDone()) {
                future.cancel(true);
            }
            session.removeListener(listener);
            ScheduledFuture<?> timeoutTask = ref.get();
            if (timeoutTask != null && !timeoutTask.isDone()) {
                timeoutTask.cancel(true);
            }
        });
    }

    /**
     * This is the only public way to send; it delegates straight to doSend.
     */
    public SendHandle send(SendRequest request) {
        return doSend(request);
    }

    /**
     * The body is wrapped by manager.wrapBusBuf and becomes the text of a packet built for the
     * route.
     */
    private InkeProtocol buildMessage(UInt16 route, JSONObject body) {
        String wrapBody = manager.wrapBusBuf(body);
        InkeProtocol msg = manager.buildPacket(route);
        msg.text = wrapBody;
        return msg;
    }
}
