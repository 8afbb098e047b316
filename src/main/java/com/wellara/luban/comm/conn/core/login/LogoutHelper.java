/*
 * Sends CMD_LOGOUT requests and turns the replies into a LogoutResultEvent posted through
 * sender.sendMessage. logout sends the config's atom info and arms a timeout that posts
 * TimeoutEvent type 4. onResponse routes CMD_LOGOUT replies to onLogoutResponse, which stops the
 * backoff and the timeout and clears the session token on success. logoutAsync delays logout
 * through the backoff policy, and stop cancels both timers.
 */
package com.wellara.luban.comm.conn.core.login;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.BackoffPolicy;
import com.wellara.luban.comm.conn.core.backoff.DelayedTaskRunner;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.RequestCallback;
import app.conn.manager.Connection;
import app.conn.manager.ConnManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 退出登录助手类
 *
 */

public class LogoutHelper {
    /**
     * 发送端
     */
    private final ConnManager sender;

    private final ConnConfig clientConfig;
    /**
     * Its token is set to null after a successful logout.
     */
    private final Connection sessionStore;

    /**
     * 退出登录失败时重试所用的退避策略
     */
    private final BackoffPolicy backoffTimer = new BackoffPolicy(400, 1.5f, 2000);

    /**
     * Reuses the config login timeout value for logout, in milliseconds.
     */
    private final DelayedTaskRunner timeoutWatcher;

    public LogoutHelper(ConnManager sender) {
        this.sender = sender;
        this.clientConfig = ConnConfigStore.getRequiredConfig();

        this.sessionStore = this.sender.getSession();

        this.timeoutWatcher
                = new DelayedTaskRunner(
                clientConfig.getScheduler(),
                clientConfig.getLoginTimeout(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Any reply stops the retry backoff and the timeout; only successful replies clear the
     * token.
     */
    private void onLogoutResponse(InkeProtocol logoutResponse) {
        ConnLogger.info("Logout", "logout response: " + logoutResponse);

        backoffTimer.reset();
        timeoutWatcher.cancel();

        // 退出登录的结果
        if (ConnUtils.isSuccess(logoutResponse)) {
            //清空token
            this.sessionStore.setToken(null);
        }

        //无论成功失败都发送结果事件
        this.sender.sendMessage(new LogoutResultEvent(logoutResponse.text,
                logoutResponse.rescode));
    }

    /**
     * 发送一次退出请求，并在超时时间未收到回包时，发送退出超时事件。
     */
    public void logout(final RequestCallback callback) {
        JSONObject atomInfo = this.clientConfig.getAtomInfo();

        this.sender.sendBusRequest(CommandCodes.CMD_LOGOUT, atomInfo, new RequestCallback() {
            @Override
            public void onFail(int code, Throwable t, JSONObject content) {
                ConnLogger.error("Logout", "logout send failed", t);
                // Unlike LoginManager.login, a null callback is tolerated here.
                if (callback != null) {
                    callback.onFail(code, t, content);
                }
            }

            @Override
            public void onSuccess(JSONObject content) {
                ConnLogger.info("Logout", "logout send success");
                if (callback != null) {
                    callback.onSuccess(content);
                }
            }
        });

        // 退出登录超时处理
        timeoutWatcher.schedule(() -> {
            TimeoutEvent timeoutEvent =
                    new TimeoutEvent(4, timeoutWatcher.getDelayMillis());
            this.sender.sendMessage(timeoutEvent);
        });
    }

    /**
     * @param inkeProtocol 服务器返回包
     */
    public void onResponse(InkeProtocol inkeProtocol) {
        if (CommandCodes.CMD_LOGOUT.equals(inkeProtocol.cmd)) {
            onLogoutResponse(inkeProtocol);
        }
    }

    /**
     * 异步调用，由{@link BackoffPolicy}决定退出登录时机
     */
    public void logoutAsync(RequestCallback callback) {
        // null becomes EMPTY so the delayed logout can call the callback.
        final RequestCallback safeCallback = callback == null ? RequestCallback.EMPTY : callback;

        backoffTimer.throttle(clientConfig.getScheduler(), new Runnable() {
            @Override
            public void run() {
                logout(safeCallback);
            }
        });
    }

    /**
     * Only the timers are cancelled; this class keeps no logged-in flag to clear.
     */
    public void stop() {
        backoffTimer.cancel();
        timeoutWatcher.cancel();
    }
}
