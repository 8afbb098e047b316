/*
 * Keeps a long-lived connection up by asking it to reconnect whenever it is found down. Checks run
 * once a second from the start of a connect attempt until shutdown, and right away when the
 * channel goes inactive. A TimeoutEvent forces a reconnect without any state check. The scheduled
 * check task is the only mutable state, and it is replaced or cancelled under the monitor's own
 * lock. Connect-start, channel-inactive and user events stop here; the other callbacks are passed
 * on through ConnStateEvents with this monitor as the source.
 */
package com.wellara.luban.comm.conn.core.handler;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.manager.Connection;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 监视长连接链路一举一动的小助手
 * <li>当链路断了，重连接
 */
public class ConnectionMonitor implements ConnStateCallback {
    private final ConnConfig config;
    private final Connection connection;
    /**
     * Handle of the once-a-second check; it is touched only inside synchronized blocks, so a
     * connect start and a shutdown cannot interleave on it.
     */
    private ScheduledFuture<?> checkTask;

    public ConnectionMonitor(Connection connection, ConnConfig config) {
        this.config = config;
        this.connection = connection;
    }

    /**
     * Reconnects only when the link is down and the connection has not been shut down, so checks
     * still firing after shutdown do nothing; the reason names the trigger followed by the
     * connection.
     */
    private void checkConnection(String reason) {
        if (!connection.isConnected() && !connection.isShutdown()) {
            connection.reconnect(reason + ", " + connection);
        }
    }

    @Override
    public void onConnectStart() {
        synchronized (this) {
            // The earlier task is cancelled before the new one is stored, so repeated connect
            // starts do not pile up periodic checks.
            ConnUtils.cancelFuture(checkTask);
            // 每秒检测一次连接状态
            checkTask = config.getScheduler().scheduleAtFixedRate(() -> checkConnection("routine check"), 1, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onChannelInActive() {
        checkConnection("channelInActive");
    }

    @Override
    public void onUserEvent(Object evt) {
        if (evt instanceof TimeoutEvent) {
            int type = ((TimeoutEvent) evt).type;
            // The event's type becomes part of the reason, so a TimeoutEvent of type 0 gives
            // "timeout-0".
            connection.reconnect("timeout-" + type);
        }
    }

    @Override
    public void onShutdown() {
        synchronized (this) {
            ConnUtils.cancelFuture(checkTask);
        }
    }

    @Override
    public void onConnectCanceled(final HostPort server, final long time) {
        ConnStateEvents.fireConnectCanceled(this, server, time);
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        ConnStateEvents.firePacketReceived(this, packet);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onConnectFailed(Throwable cause, long cost) {
        ConnStateEvents.fireConnectFailed(this, cause, cost);
    }

    @Override
    public void onConnectSuccess(final HostPort server, final long time) {
        ConnStateEvents.fireConnectSuccess(this, server, time);
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught(this, cause);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }
}
