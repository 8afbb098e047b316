/*
 * Runs the handshake, then login, then logout sequence for a connection and reports each outcome
 * to a caller callback and a LoginListener. startLogin stores the caller's callback and sends a
 * handshake. onUserEvent then reacts by event type: a HandshakeResult starts LoginManager.login, a
 * LoginResultEvent or LogoutResultEvent settles the stored callback or retries, and a TimeoutEvent
 * fails the waiting callback. onPacketReceived hands every packet to the handshake handler,
 * LoginManager and LogoutHelper in that order. Encryption and decryption go through the handshake
 * handler. The remaining connection-state callbacks are forwarded to ConnStateEvents with this
 * object as the source.
 */
package com.wellara.luban.comm.conn.core.login;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeHandler;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeResult;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.manager.PacketCipher;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录流程实现
 */
public class LoginHelper implements ConnStateCallback, PacketCipher {
    /**
     * Owned here and reset together in onShutdown.
     */
    protected final LoginManager loginManager;
    protected final LogoutHelper logoutManager;
    private final LoginListener listener;
    private final HandshakeHandler handshaker;    //加解密
    /**
     * Each terminal outcome reports here and then nulls the field: handshake failure, login
     * success or failure, and handshake or login timeout. A later event therefore cannot answer
     * the same startLogin twice. A login send failure reports without nulling it.
     */
    private RequestCallback loginCallback; //只有调用 startLogin方法时才会赋值，用来回调startLogin的结果
    /**
     * Nulled after a logout success or a logout timeout. It is kept after a failure so the retried
     * logoutAsync reports to the same callback again.
     */
    private RequestCallback logoutCallback;

    public LoginHelper(ConnManager sender, LoginListener listener) {
        this.listener = listener;
        // The same handler also does the PacketCipher encrypt and decrypt work.
        this.handshaker = new HandshakeHandler(sender, CommandCodes.CMD_HANDSHAKE);
        this.loginManager = new LoginManager(sender);
        this.logoutManager = new LogoutHelper(sender);
    }

    public boolean isLoggedIn() {
        return loginManager.isLoggedIn();
    }

    public void refreshAtomInfo() {
        loginManager.refreshAtomInfo();
    }

    /**
     * 连接断开时执行
     */
    @Override
    public void onChannelInActive() {
        loginManager.onChannelInactive();
    }

    @Override
    public void onUserEvent(Object e) {

        if (e instanceof HandshakeResult) {
            HandshakeResult result = (HandshakeResult) e;
            if (result.success) {
                ConnLogger.info("LoginHelper", "2. handshake success, start login");
                if (listener != null) {
                    listener.onLoginStart();
                }
                // The onFail branch leaves loginCallback set, so a later login timeout or result
                // event can still report to it.
                loginManager.login(new RequestCallback() {
                    @Override
                    public void onFail(int code, Throwable t, JSONObject content) {
                        if (loginCallback != null) {
                            loginCallback.onFail(code, t, content);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject content) {
                        // 登录结果由 LoginResultEvent 处理
                    }
                });
            } else {
                ConnLogger.info("LoginHelper", "2. handshake fail");
                if (loginCallback != null) {
                    loginCallback.onFail(2003,
                            new InkeConnException("握手失败," + result.resCode + "正在重试.."), null);
                    loginCallback = null;
                }
                // The retry uses an EMPTY callback because the caller was already told 2003 and
                // detached.
                handshaker.reHandshake("handshake failed", RequestCallback.EMPTY);
            }
        }

        // success is decided by resCode equal to ACTION_SUCCESS, the same test as ConnUtils.isSuccess in
        // LoginManager.
        if (e instanceof LoginResultEvent) {
            LoginResultEvent result = (LoginResultEvent) e;
            if (result.success) {
                ConnLogger.info("LoginHelper", "3. login success, prepared for business msg. Oh Ye!");
                // Both the caller callback and the listener are called only inside the parseJson
                // consumer.
                ConnUtils.parseJson(result.text, json -> {
                    if (loginCallback != null) {
                        loginCallback.onSuccess(json);
                        loginCallback = null;
                    }
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                });
            } else {
                ConnLogger.info("LoginHelper", "3. login fail");
                if (loginCallback != null) {
                    loginCallback.onFail(2004,
                            new InkeConnException("登录失败," + result.resCode + "正在重试.."), null);
                    loginCallback = null;
                }
                // The retry goes through LoginManager's backoff with EMPTY, so the caller already
                // failed with 2004 gets no further calls.
                loginManager.loginAsync(RequestCallback.EMPTY);
            }
        }

        // 退出结果事件
        if (e instanceof LogoutResultEvent) {
            LogoutResultEvent result = (LogoutResultEvent) e;
            if (result.success) {
                ConnLogger.info("LoginHelper", "logout success !!");
                JSONObject json = null;
                // An empty body, or one that fails to parse, still counts as success;
                // logoutCallback.onSuccess then gets a null JSON.
                if (!TextUtils.isEmpty(result.responseBody)) {
                    try {
                        json = new JSONObject(result.responseBody);
                    } catch (JSONException je) {
                        ConnLogger.info("LoginHelper", "logout success, json parse fail:" + je.getMessage());
                    }
                }
                if (logoutCallback != null) {
                    logoutCallback.onSuccess(json);
                    logoutCallback = null;
                }
                if (listener != null) {
                    listener.onLogoutSuccess();
                }
            } else {
                if (logoutCallback != null) {
                    logoutCallback.onFail(-1,
                            new InkeConnException("退出登录失败," + result.resCode + "正在重试.."), null);
                }
                // logoutCallback is not cleared here. Across repeated retries the same callback
                // can get several onFail calls and a final onSuccess.
                logoutManager.logoutAsync(logoutCallback);
            }
        }

        if (e instanceof TimeoutEvent) {
            TimeoutEvent timeoutEvent = (TimeoutEvent) e;
            // Type 1 comes from LoginManager.login and type 4 from LogoutHelper.logout. Timeouts
            // only fail the waiting callback; no retry is started here.
            int type = timeoutEvent.type;
            // 握手超时
            if (type == 0) {
                if (loginCallback != null) {
                    loginCallback.onFail(2003, new InkeConnException("握手超时"), null);
                    loginCallback = null;
                }
            }
            // 登录超时
            if (type == 1) {
                if (loginCallback != null) {
                    loginCallback.onFail(2004, new InkeConnException("登录超时"), null);
                    loginCallback = null;
                }
            }

            // 退出登录超时
            if (type == 4) {
                if (logoutCallback != null) {
                    logoutCallback.onFail(2004, new InkeConnException("退出登录超时"), null);
                    logoutCallback = null;
                }
            }
        }
    }

    private void startHandshake(final RequestCallback callback) {
        // onSuccess is empty because the handshake outcome is handled when a HandshakeResult
        // reaches onUserEvent.
        handshaker.doHandshake(new RequestCallback() {
            @Override
            public void onFail(int code, Throwable t, JSONObject content) {
                callback.onFail(code, t, content);
                // The callback is called without a null check and then handed to every retry, so
                // it must be non-null and may fail several times.
                handshaker.reHandshake("send handshake fail", callback);
            }

            @Override
            public void onSuccess(JSONObject content) {
            }
        });
    }

    /**
     * 发送握手命令字，开始握手与登录流程
     */
    public void startLogin(RequestCallback callback) {
        ConnLogger.info("LoginHelper", "1. channelActive, start handshake");
        // The callback must be stored before the handshake starts, because the result and timeout
        // events look it up.
        loginCallback = callback;
        startHandshake(callback);
    }

    /**
     * 退出登录
     *
     * @param callback 退出回调
     */
    public void logout(RequestCallback callback) {
        logoutCallback = callback;
        logoutManager.logout(new RequestCallback() {
            @Override
            public void onFail(int code, Throwable t, JSONObject content) {
                if (logoutCallback != null) {
                    logoutCallback.onFail(code, t, content);
                }
                // A send failure both reports and schedules a backoff retry that carries the same
                // callback.
                logoutManager.logoutAsync(logoutCallback);
            }

            @Override
            public void onSuccess(JSONObject content) {
            }
        });
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        return handshaker.decrypt(bytes);
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return handshaker.encrypt(bytes);
    }

    @Override
    public void onPacketReceived(InkeProtocol ackPacket) {
        // LoginManager and LogoutHelper each pick out their own command codes, so every packet can
        // safely go to all three.
        handshaker.dispatch(ackPacket);
        loginManager.onResponse(ackPacket);
        logoutManager.onResponse(ackPacket);
    }

    /**
     * Cancels pending handshake, login and logout timers so stale retries or timeouts do not fire
     * after the connection is shut down.
     */
    @Override
    public void onShutdown() {
        // Cancelling all three stops any queued backoff retry or timeout event from reaching
        // onUserEvent after shutdown.
        handshaker.cancel();
        loginManager.stop();
        logoutManager.stop();
    }

    @Override
    public void onConnectCanceled(HostPort configNode, long connectCostMilliSeconds) {
        // Forwards straight to ConnStateEvents; this class adds no logic to the connection-state
        // callbacks.
        ConnStateEvents.fireConnectCanceled(this, configNode, connectCostMilliSeconds);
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
    public void onConnectFailed(Throwable error, long connectCostMilliSeconds) {
        ConnStateEvents.fireConnectFailed(this, error, connectCostMilliSeconds);
    }

    @Override
    public void onConnectSuccess(HostPort successNode, long connectCostMilliSeconds) {
        ConnStateEvents.fireConnectSuccess(this, successNode, connectCostMilliSeconds);
    }

    @Override
    public void onExceptionCaught(Throwable error) {
        ConnStateEvents.fireExceptionCaught(this, error);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }
}
