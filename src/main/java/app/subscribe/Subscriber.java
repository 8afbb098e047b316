/*
 * Subscribes and unsubscribes one id over a shared connection, using listeners registered on the
 * `Connection` taken from `ConnManager.getSession()`. `subscribe` registers an
 * `HttpBackupSubscriber` and a subscribe handler. It sends right away when connected, otherwise it
 * calls `keepAlive.delaySubscribe()`, and the handler sends again on each channel-active callback.
 * `unsubscribe` first removes those two listeners, then registers its own handler and sends the
 * same way. Each send arms the one shared `timeoutTimer` once the packet is sent, and the reply or
 * a posted `TimeoutEvent` is what reaches the caller's callback. Callbacks on `Subscriber` itself
 * are forwarded to `ConnStateEvents`.
 */
package app.subscribe;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.backoff.DelayedTaskRunner;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;
import app.conn.manager.Connection;
import app.backup.http.HttpBackupSubscriber;
import app.backup.model.ConnectionStateEvent;
import app.backup.model.SubscribeFailEvent;
import app.backup.model.SubscribeSuccessEvent;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按 subscribeID 订阅/取消订阅，并处理发送超时与服务端回包。
 */
public class Subscriber implements ConnStateCallback {

    /**
     * The identity hash keeps log lines from separate `Subscriber` instances apart.
     */
    private final String LOG_TAG =
            "Subscriber-" + System.identityHashCode(this);

    /**
     * These three action codes are written first in the packet body by `SubscribeParams.encode`.
     * All three are sent with the same command, `CMD_SUBSCRIBE`.
     */
    public static final UInt16 SUBSCRIBE_ACTION = UInt16.of(0x0100);
    public static final UInt16 UNSUBSCRIBE_ACTION = UInt16.of(0x0200);
    public static final UInt16 RESUBSCRIBE_ACTION = UInt16.of(0x0300);

    /**
     * Passed as the live id to `SubscribeParams.create`, so the packet's topic comes from this
     * id's last two characters.
     */
    private final String subscribeId;

    /**
     * `connection` builds and sends the packets and posts events, while `pipeline`, taken from it
     * once in the constructor, is where the listeners are added and removed.
     */
    private final ConnManager connection;
    private final Connection pipeline;
    /**
     * Created by `subscribe`, then removed, cancelled and cleared by `unsubscribe`. It is volatile
     * because the two calls can happen on different threads.
     */
    private volatile HttpBackupSubscriber keepAlive;
    private volatile ConnStateCallback subscribeHandler;
    /**
     * A single runner serves both the subscribe and the unsubscribe timeouts, and both handlers
     * cancel it when an answer arrives or on shutdown.
     */
    private final DelayedTaskRunner timeoutTimer;

    /**
     * Set only after a subscribe send succeeds. A CMD_SUBSCRIBE reply is handled as the subscribe
     * answer only while this is set, and clearing it makes that reply, or the timeout, the only
     * one handled.
     */
    private volatile boolean subscribed;
    /**
     * Set by `sendUnsubscribe` once its packet is sent, and cleared by the unsubscribe handler's
     * first matching reply or by the unsubscribe timeout. This makes only one of those two the
     * handled answer.
     */
    private volatile boolean unsubscribing;

    public Subscriber(ConnManager connection, String subscribeId) {
        this.subscribeId = subscribeId;
        this.connection = connection;

        // `getRequiredConfig` must have a config to give, because the scheduler and the subscribe
        // timeout are read from it here.
        ConnConfig config = ConnConfigStore.getRequiredConfig();
        this.pipeline = this.connection.getSession();
        // The subscribe timeout is the wait for the server's answer to a subscribe or
        // unsubscribe.
        this.timeoutTimer = new DelayedTaskRunner(config.getScheduler(), config.getSubscribeTimeout(),
                TimeUnit.MILLISECONDS);
    }

    public String getSubscribeId() {
        return subscribeId;
    }

    /**
     * The subscribe and keepAlive listeners are removed before the unsubscribe listener is added,
     * so a later CMD_SUBSCRIBE reply is not also taken as a subscribe answer. Nothing is sent if a
     * null ConnManager was given.
     */
    public void unsubscribe(RequestCallback callback) {
        if (connection == null) {
            return;
        }
        // A failed send and the answer to a later resend share one callback, told at most once.
        final RequestCallback answer = RequestCallback.once(callback);

        // 1. 删除 subscribe listener
        if (subscribeHandler != null) {
            pipeline.removeListener(subscribeHandler);
            subscribeHandler = null;
        }

        // 2. 移除并取消 keepAlive
        if (keepAlive != null) {
            pipeline.removeListener(keepAlive);
            keepAlive.cancel();
            keepAlive = null;
        }

        // Stays registered until a successful unsubscribe reply, at which point it removes itself.
        ConnStateCallback handler = new ConnStateCallback() {
            private RequestCallback pendingCallback = answer;
            private long sentAt;

            @Override
            public void onConnectCanceled(HostPort address, long timeSpent) {
                ConnStateEvents.fireConnectCanceled(this, address, timeSpent);
            }

            @Override
            public void onShutdown() {
                // Cancels the shared timer, which also drops any subscribe timeout that is still
                // pending.
                timeoutTimer.cancel();
            }

            @Override
            public void onConnectFailed(Throwable cause, long timeSpent) {
                ConnStateEvents.fireConnectFailed(this, cause, timeSpent);
            }

            @Override
            public void onConnectSuccess(HostPort address, long timeSpent) {
                ConnStateEvents.fireConnectSuccess(this, address, timeSpent);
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
            public void onChannelActive() {
                // 当前为已连接状态，尝试取消订阅
                sendUnsubscribe(connection, RequestCallback.EMPTY);
            }

            @Override
            public void onConnectStart() {
                ConnStateEvents.fireConnectStart(this);
            }

            @Override
            public void onChannelInActive() {
                ConnStateEvents.fireChannelInactive(this);
            }

            @Override
            public void onExceptionCaught(Throwable cause) {
                ConnStateEvents.fireExceptionCaught(this, cause);
            }

            @Override
            public void onUserEvent(Object event) {
                if (event instanceof SubscribeFailEvent) {
                    // Stamps the send time when the event posted by `sendUnsubscribe` comes back
                    // as a user event. The latency reported on reply is measured from this point.
                    sentAt = ConnUtils.elapsedRealtime();
                } else if (event instanceof TimeoutEvent) {
                    TimeoutEvent timeoutEvent = (TimeoutEvent) event;
                    // Type 3 is the timeout that `sendUnsubscribe` schedules. Type 2 belongs to
                    // the subscribe flow and is ignored here.
                    if (timeoutEvent.type != 3) {
                        return;
                    }

                    // 发送消息超时时，需要对原始回调进行反馈
                    if (pendingCallback != null) {
                        pendingCallback.onFail(
                            3004,
                            new InkeConnException("发送消息超时"),
                            null);

                        pendingCallback = null;
                    }

                }
            }

            @Override
            public void onPacketReceived(InkeProtocol protocol) {
                // Subscribe and unsubscribe replies share CMD_SUBSCRIBE. The unsubscribing flag
                // tells which one this reply answers.
                if (!CommandCodes.CMD_SUBSCRIBE.equals(protocol.cmd)) {
                    return;
                }

                if (!unsubscribing) {
                    return;
                }

                // Clearing the flag first makes any later duplicate reply return early. Cancelling
                // the timer stops the type-3 timeout from also failing the callback.
                unsubscribing = false;
                timeoutTimer.cancel();

                boolean success = ConnUtils.isSuccess(protocol);
                // The latency is the current time minus `sentAt`. For example, a stamp at 1000 ms
                // and a reply at 1250 ms gives 250. If no stamp was taken, `sentAt` is still 0 and
                // the whole elapsed time is reported.
                connection.sendMessage(
                    new ConnectionStateEvent(
                        UNSUBSCRIBE_ACTION,
                        success,
                        protocol.rescode,
                        ConnUtils.elapsedRealtime() - sentAt,
                        subscribeId));

                JSONObject res;
                try {
                    res = new JSONObject(protocol.text);
                } catch (JSONException ex) {
                    // A body that is not JSON still counts as an answer, and the callback then
                    // receives null as its result.
                    res = null;

                    ConnLogger.info(LOG_TAG,
                            "unSubscribe parse fail: " + ex.getMessage() + "--subscribeID = " + subscribeId);
                }

                if (success) {
                    ConnLogger.info(LOG_TAG,
                            "unSubscribe success, subscribeID = " + subscribeId);
                    if (pendingCallback != null) {
                        pendingCallback.onSuccess(res);

                        pendingCallback = null;
                    }


                    // Only a successful reply removes the handler. After a failed reply it stays
                    // registered, so the next `onChannelActive` sends the unsubscribe again with
                    // the empty callback.
                    pipeline.removeListener(this);
                } else {

                    if (pendingCallback != null) {
                        pendingCallback.onFail(
                                3004,
                                new InkeConnException("服务端错误:" + protocol.rescode),
                                res);

                        pendingCallback = null;
                    }

                    ConnLogger.warn(LOG_TAG,
                            String.format(
                                    Locale.US,
                                    "unSubscribe fail, back msg = %s",
                                    protocol));
                }
            }
        };

        // The handler is registered before the send below, so the reply already has a listener
        // when it arrives.
        pipeline.addListener(handler);

        // When not connected, the send waits for the handler's onChannelActive callback once the
        // connection is up.
        if (pipeline.isConnected()) {
            // Only this direct send passes `answer`, which lets a failed send reach the caller's
            // callback.
            sendUnsubscribe(connection, answer);
        }
    }

    /**
     * Builds the packet through the connection, then replaces its body with the encoded action and
     * parameters for this id.
     */
    public InkeProtocol buildSubscribeRequest(
            ConnManager connection, UInt16 action, String subscribeId) {

        InkeProtocol protocol = connection.buildPacket(CommandCodes.CMD_SUBSCRIBE);

        protocol.body = SubscribeParams.encode(action,
                SubscribeParams.create(subscribeId));
        return protocol;
    }

    /**
     * `callback` may be null, in which case a failed send is only logged. A successful send never
     * calls it, because the answer comes through the handler.
     */
    private void sendSubscribe(
            final ConnManager connection,
            final UInt16 action,
            final RequestCallback callback) {

        ConnLogger.info(LOG_TAG,
                    String.format(
                        Locale.US,
                        "channel active, start subscribe, subscribeID = %s, action = %s",
                        subscribeId,
                        action));

        // The send callback reports only whether the packet was sent. The server's answer arrives
        // later through onPacketReceived, or through the timeout scheduled here.
        connection.send(
            buildSubscribeRequest(connection, action, subscribeId),
            new RequestCallback() {
                @Override
                public void onFail(int code, Throwable cause, JSONObject extra) {
                    ConnLogger.error(LOG_TAG,
                            String.format(
                                    Locale.US,
                                    "subscribe send fail, subscribeID = %s, action = %s",
                                    subscribeId,
                                    action), cause);

                    if (callback != null) {
                        callback.onFail(code, cause, extra);
                    }
                }

                @Override
                public void onSuccess(JSONObject res) {
                    // `subscribed` is set only on this successful-send path, so after a failed
                    // send no reply is taken as the subscribe answer and no timeout is armed.
                    subscribed = true;
                    ConnLogger.info(LOG_TAG,
                            String.format(
                                    Locale.US,
                                    "subscribe send success, subscribeID = %s, action = %s",
                                    subscribeId,
                                    action));

                    // When the timer fires, it clears `subscribed` so a late reply is ignored. It
                    // then posts a type-2 `TimeoutEvent`, which the subscribe handler turns into a
                    // failure for the caller.
                    timeoutTimer.schedule(() -> {
                        subscribed = false;

                        ConnLogger.warn(LOG_TAG,
                                String.format(
                                        Locale.US,
                                        "subscribe timeout, subscribeID = %s, action = %s",
                                        subscribeId,
                                        action));

                        connection.sendMessage(
                                new TimeoutEvent(
                                        2,
                                        timeoutTimer.getDelayMillis()));
                    });

                }
            });

        // This is posted as soon as the send is started, without waiting for its outcome. The
        // subscribe handler uses it to stamp `sentAt`.
        connection.sendMessage(new SubscribeSuccessEvent(subscribeId));
    }

    public void subscribe(final RequestCallback callback) {
        if (connection == null) {
            return;
        }

        // A failed send and the answer to a later resend share one callback, told at most once.
        final RequestCallback answer = RequestCallback.once(callback);

        // 1. 添加 keepAlive 监听
        keepAlive = new HttpBackupSubscriber(connection, this);
        // The keep-alive listener is given this `Subscriber` as its callback and sits on the same
        // pipeline as the subscribe handler.
        pipeline.addListener(keepAlive);

        // 2. 订阅监听
        subscribeHandler = new ConnStateCallback() {
            private boolean wasInactive;
            private UInt16 action = SUBSCRIBE_ACTION;
            private RequestCallback pendingCallback = answer;
            private long sentAt;

            @Override
            public void onConnectCanceled(HostPort address, long timeSpent) {
                ConnStateEvents.fireConnectCanceled(this, address, timeSpent);
            }

            @Override
            public void onShutdown() {
                timeoutTimer.cancel();
            }

            @Override
            public void onConnectFailed(Throwable cause, long timeSpent) {
                ConnStateEvents.fireConnectFailed(this, cause, timeSpent);
            }

            @Override
            public void onConnectSuccess(HostPort address, long timeSpent) {
                ConnStateEvents.fireConnectSuccess(this, address, timeSpent);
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
            public void onChannelActive() {
                // The first channel-active before any drop sends `SUBSCRIBE_ACTION`. After any
                // `onChannelInActive`, `wasInactive` stays true, so this and every later reconnect
                // sends `RESUBSCRIBE_ACTION`. The chosen action is also reported in the
                // `ConnectionStateEvent`.
                action = wasInactive ? RESUBSCRIBE_ACTION : SUBSCRIBE_ACTION;
                sendSubscribe(connection, action, RequestCallback.EMPTY);
            }

            @Override
            public void onConnectStart() {
                ConnStateEvents.fireConnectStart(this);
            }

            @Override
            public void onChannelInActive() {
                this.wasInactive = true;
            }

            @Override
            public void onExceptionCaught(Throwable cause) {
                ConnStateEvents.fireExceptionCaught(this, cause);
            }

            @Override
            public void onUserEvent(Object event) {
                if (event instanceof SubscribeSuccessEvent) {
                    sentAt = ConnUtils.elapsedRealtime();
                } else if (event instanceof TimeoutEvent) {
                    TimeoutEvent timeoutEvent = (TimeoutEvent) event;
                    // Type 2 is the timeout that `sendSubscribe` schedules. The unsubscribe flow's
                    // type 3 is ignored here.
                    if (timeoutEvent.type != 2) {
                        return;
                    }

                    // 发送消息超时时，需要对原始回调进行反馈
                    if (pendingCallback != null) {
                        // On timeout the caller gets an empty `JSONObject` as extra data, not
                        // null.
                        pendingCallback.onFail(
                                1001,
                                new InkeConnException("发送消息超时"),
                                new JSONObject());
                        pendingCallback = null;
                    }
                }
            }

            @Override
            public void onPacketReceived(InkeProtocol protocol) {
                if (!CommandCodes.CMD_SUBSCRIBE.equals(protocol.cmd)) {
                    return;
                }

                // This drops replies that come before a successful send, after the timeout, or
                // after an earlier reply has already been handled.
                if (!subscribed) {
                    return;
                }

                // The flag is cleared and the timer cancelled before anything else, so this reply
                // is the only answer handled for this send.
                subscribed = false;

                timeoutTimer.cancel();

                boolean success = ConnUtils.isSuccess(protocol);
                connection.sendMessage(
                    new ConnectionStateEvent(
                        action,
                        success,
                        protocol.rescode,
                        ConnUtils.elapsedRealtime() - sentAt,
                        subscribeId));

                JSONObject res;
                try {
                    res = new JSONObject(protocol.text);
                } catch (JSONException ex) {
                    res = null;

                    ConnLogger.info(LOG_TAG,
                            "subscribe parse fail: " + ex.getMessage() + "--subscribeID = " + subscribeId);
                }

                if (success) {

                    if (pendingCallback != null) {
                        // Only the first answer reaches the caller, and only while
                        // `pendingCallback` is set. Replies to later resubscribes only post their
                        // event and log.
                        pendingCallback.onSuccess(res);

                        pendingCallback = null;
                    }

                    ConnLogger.info(LOG_TAG,
                            "subscribe success, prepared for business. Oh Ye!, subscribeID = " + subscribeId);
                } else {
                    if (pendingCallback != null) {
                        pendingCallback.onFail(
                                3002,
                                new InkeConnException("服务端错误:" + protocol.rescode),
                                res);

                        pendingCallback = null;
                    }

                    ConnLogger.warn(LOG_TAG,
                            String.format(
                                    Locale.US,
                                    "subscribe fail, back msg = %s",
                                    protocol));
                }
            }
        };

        // Registered before the first send, so the handler can catch the reply and the timeout.
        pipeline.addListener(subscribeHandler);

        // 3. 订阅
        if (pipeline.isConnected()) {
            sendSubscribe(connection, SUBSCRIBE_ACTION, answer);
        } else {
            // When not connected, nothing is sent here. The handler's `onChannelActive` sends once
            // the channel comes up, and `delaySubscribe` is left to the keep-alive listener.
            keepAlive.delaySubscribe();
        }
    }

    /**
     * `callback` may be null and only hears about a failed send. The server's answer goes through
     * the unsubscribe handler.
     */
    private void sendUnsubscribe(ConnManager connection,
                                 final RequestCallback callback) {

        ConnLogger.info(LOG_TAG,
                String.format(
                    Locale.US,
                    "channel active, start unSubscribe, subscribeID = %s",
                    subscribeId));

        connection.send(
                buildSubscribeRequest(
                        connection,
                        UNSUBSCRIBE_ACTION,
                        subscribeId),
                new RequestCallback() {
                    @Override
                    public void onFail(int code, Throwable cause, JSONObject extra) {
                        ConnLogger.error(LOG_TAG,
                                String.format(
                                        Locale.US,
                                        "unSubscribe send fail, subscribeID = %s",
                                        subscribeId), cause);

                        if (callback != null) {
                            callback.onFail(code, cause, extra);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject res) {
                        // Set only once the send succeeds.
                        unsubscribing = true;

                        ConnLogger.info(LOG_TAG,
                                String.format(
                                        Locale.US,
                                        "unSubscribe send success, subscribeID = %s",
                                        subscribeId));

                        // When the timer fires, it clears `unsubscribing` so a late reply is
                        // ignored. It then posts a type-3 `TimeoutEvent`, which the unsubscribe
                        // handler reports as a failure.
                        timeoutTimer.schedule(() -> {
                            unsubscribing = false;

                            ConnLogger.warn(LOG_TAG,
                                    String.format(
                                            Locale.US,
                                            "unSubscribe timeout, subscribeID = %s",
                                            subscribeId));

                            connection.sendMessage(
                                new TimeoutEvent(
                                    3,
                                    timeoutTimer.getDelayMillis()));
                        });
                    }
                });

        // This is posted right after the send is started, whatever its outcome. Despite its name,
        // the unsubscribe handler uses it to stamp `sentAt`.
        connection.sendMessage(new SubscribeFailEvent(subscribeId));
    }

    /**
     * These callbacks on `Subscriber` itself each forward to the matching `ConnStateEvents` call,
     * with this object as the source.
     */
    @Override
    public void onShutdown() {
        ConnStateEvents.fireShutdown(this);
    }

    @Override
    public void onPacketReceived(InkeProtocol protocol) {
        ConnStateEvents.firePacketReceived(this, protocol);
    }

    @Override
    public void onConnectCanceled(HostPort address, long timeSpent) {
        ConnStateEvents.fireConnectCanceled(this, address, timeSpent);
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
    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable cause, long timeSpent) {
        ConnStateEvents.fireConnectFailed(this, cause, timeSpent);
    }

    @Override
    public void onConnectSuccess(HostPort address, long timeSpent) {
        ConnStateEvents.fireConnectSuccess(this, address, timeSpent);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught(this, cause);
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
}
