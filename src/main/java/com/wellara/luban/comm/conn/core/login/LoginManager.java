/*
 * Sends CMD_LOGIN requests built from the config's atom info and turns the replies into a
 * LoginResultEvent posted through sender.sendMessage. login sends the request and arms a timeout
 * that posts TimeoutEvent type 1. onResponse sends CMD_LOGIN replies to onLoginResponse, which
 * resets backoff, cancels the timeout and, on success, sets loggedIn and stores gid as the session
 * token. loginAsync delays login through the backoff policy. refreshAtomInfo reuses CMD_LOGIN, and
 * the refreshing flag makes the next login reply be consumed without an event.
 */
package com.wellara.luban.comm.conn.core.login;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.BackoffPolicy;
import com.wellara.luban.comm.conn.core.backoff.DelayedTaskRunner;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.RequestCallback;
import app.conn.manager.Connection;
import app.conn.manager.ConnManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginManager登录策略，登录失败时可通过 loginAsync 退避重试。 <br>
 * 登录请求超时后，发送登录超时事件。 <br>
 */
public class LoginManager {
    private final ConnManager sender;
    private final ConnConfig clientConfig;
    private final Connection sessionStore;
    /**
     * Shared by every loginAsync retry. Any CMD_LOGIN reply that is not a refresh resets it, and
     * stop cancels it.
     */
    private final BackoffPolicy backoffTimer =
            new BackoffPolicy(400, 1.5f, 2000);
    /**
     * One timer per manager, using the config login timeout in milliseconds. It is re-armed by
     * each login.
     */
    private final DelayedTaskRunner timeoutWatcher;

    private volatile boolean loggedIn;
    /**
     * Set at construction, so cost is defined even if a reply arrives before any login call.
     */
    private volatile long loginStartTime = ConnUtils.elapsedRealtime();
    /**
     * Set when the server sends ACTION_SERVER_RESTART; consumed by the next login() so only one request
     * carries is_reload.
     */
    private volatile boolean reloadPending = false;
    /**
     * Set true by refreshAtomInfo and cleared by a refresh send failure, the next CMD_LOGIN reply,
     * or a new login.
     */
    private volatile boolean refreshing = false;

    public LoginManager(ConnManager sender) {
        this.sender = sender;
        this.clientConfig = ConnConfigStore.getRequiredConfig();
        this.sessionStore = this.sender.getSession();
        this.timeoutWatcher
                = new DelayedTaskRunner(
                clientConfig.getScheduler(),
                clientConfig.getLoginTimeout(),
                TimeUnit.MILLISECONDS);
    }

    private void onLoginResult(InkeProtocol inkeProtocol) {
        ConnUtils.parseJson(inkeProtocol.text, json -> {
            String gid = json.optString("gid");
            ConnLogger.info("Login",
                    "login result, gid: " + gid + ", retCode: " + json.optInt("retcode"));
            // A reply without gid stores the default that optString returns.
            sessionStore.setToken(gid);
        });
    }

    /** 释放资源 */
    public void stop() {
        // Clears the logged-in flag and cancels any pending retry and timeout so nothing fires
        // after shutdown.
        loggedIn = false;
        backoffTimer.cancel();
        timeoutWatcher.cancel();
    }

    /**
     * 刷新原子信息
     */
    public void refreshAtomInfo() {
        // No timeout is armed for a refresh, and its reply posts no LoginResultEvent.
        refreshing = true;

        JSONObject atomInfo = this.clientConfig.getAtomInfo();
        this.sender.sendBusRequest(CommandCodes.CMD_LOGIN, atomInfo, new RequestCallback() {
            @Override
            public void onFail(int code, Throwable t, JSONObject content) {
                refreshing = false;
                ConnLogger.error("Login", "refreshAtomInfo send failed", t);
            }

            @Override
            public void onSuccess(JSONObject content) {
                ConnLogger.info("Login", "refreshAtomInfo send success");
            }
        });
    }

    /**
     * 登录验证
     */
    public void login(final RequestCallback callback) {

        // If a refresh is still in flight, its reply will now be handled as this login's reply.
        refreshing = false;
        loginStartTime = ConnUtils.elapsedRealtime();
        JSONObject atomInfo = this.clientConfig.getAtomInfo();

        // 服务器要求重新加载时，本次登录带上 is_reload 标记
        if (reloadPending) {
            markReload(atomInfo);
            reloadPending = false;
        }

        this.sender.sendBusRequest(CommandCodes.CMD_LOGIN, atomInfo, new RequestCallback() {
            @Override
            public void onFail(int code, Throwable t, JSONObject content) {
                ConnLogger.error("Login", "login send failed", t);
                callback.onFail(code, t, content);
            }

            @Override
            public void onSuccess(JSONObject content) {
                ConnLogger.info("Login", "login send success");
                callback.onSuccess(content);
            }
        });

        // 登录超时处理
        timeoutWatcher.schedule(() -> {
            TimeoutEvent timeoutEvent =
                    new TimeoutEvent(1, timeoutWatcher.getDelayMillis());
            this.sender.sendMessage(timeoutEvent);
        });
    }

    /**
     * 连接断开时重置登录状态
     */
    public void onChannelInactive() {
        loggedIn = false;
    }

    private void markReload(JSONObject atomInfo) {
        try {
            atomInfo.put("is_reload", true);
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    private void onLoginResponse(InkeProtocol inkeProtocol) {
        ConnLogger.info("Login", "login response: " + inkeProtocol);

        // Returning here leaves backoff and any armed login timeout untouched.
        if (refreshing) {
            refreshing = false;
            return;
        }

        backoffTimer.reset();
        timeoutWatcher.cancel();

        // Only successful replies mark login and set the token; the result event is still
        // sent either way so LoginHelper can retry.
        if (ConnUtils.isSuccess(inkeProtocol)) {
            loggedIn = true;
            onLoginResult(inkeProtocol);
        } else {
            ConnLogger.warn("Login", "login failed, reLogin");
        }

        // Example: login at 10000 ms elapsed and a reply at 10350 ms gives a cost of 350.
        long cost = ConnUtils.elapsedRealtime() - loginStartTime;
        this.sender.sendMessage(
                new LoginResultEvent(inkeProtocol.text, inkeProtocol.rescode, cost));
    }

    /**
     * @param inkeProtocol 服务器返回包
     */
    public void onResponse(InkeProtocol inkeProtocol) {

        //登录
        if (CommandCodes.CMD_LOGIN.equals(inkeProtocol.cmd)) {
            // The early return means the restart check below only sees replies to other commands.
            onLoginResponse(inkeProtocol);
            return;
        }

        // 服务器要求重新加载，下次登录时标记
        if (inkeProtocol.rescode.equals(ActionCodes.ACTION_SERVER_RESTART)) {
            reloadPending = true;
        }
    }

    /**
     * 异步调用，由{@link BackoffPolicy}决定登录时机
     */
    public void loginAsync(RequestCallback callback) {
        // null becomes EMPTY so the delayed login can call the callback.
        final RequestCallback safeCallback = callback == null ? RequestCallback.EMPTY : callback;

        backoffTimer.throttle(clientConfig.getScheduler(), new Runnable() {
            @Override
            public void run() {
                login(safeCallback);
            }
        });
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
