/*
 * Keeps the heartbeat going between login and logout and reports round-trip times. A login success
 * starts a single fixed-rate task that sends heartbeat packets, and logout, an inactive channel or
 * shutdown stops it. Each successful send stamps the time, and each heartbeat reply posts a
 * HeartbeatEvent with the time since that stamp. The task handle is guarded by the object's lock,
 * while the timestamp is volatile. Other callbacks are passed on through ConnStateEvents, except
 * connect-start, which is dropped.
 */
package com.wellara.luban.comm.conn.core.handler.heartbeat;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 心跳管家
 */
public class HeartbeatHandler implements ConnStateCallback {
    private volatile ScheduledFuture<?> heartbeatTask;
    /**
     * Set at construction and after each successful send; a reply that comes before any send has
     * succeeded measures from construction.
     */
    private volatile long lastPingTime;
    private final ConnManager connection;
    private final ConnConfig config;
    private final UInt16 heartbeatCode;


    public HeartbeatHandler(ConnManager connection, ConnConfig config) {
        this.lastPingTime = ConnUtils.elapsedRealtime();
        this.connection = connection;
        this.config = config;
        this.heartbeatCode = CommandCodes.CMD_HEARTBEAT;
    }

    private void sendHeartbeat() {
        ConnLogger.info("Heartbeat", "发送心跳, conn:" + this.connection);
        connection.send(connection.buildPacket(this.heartbeatCode), new RequestCallback() {
            @Override
            public void onFail(int code, Throwable error, JSONObject response) {
                ConnLogger.error("Heartbeat", "send heartbeat failed, code: " + code, error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ConnLogger.debug("Heartbeat", "send heartbeat success");
                // rtt is measured from this moment, not from when send was called.
                lastPingTime = ConnUtils.elapsedRealtime();
            }
        });

    }

    private synchronized void startHeartbeat() {
        // make sure only one heartbeat task is running
        if (null != this.heartbeatTask) {
            return;
        }
        // The first beat is 2 seconds after login, then one every config.heartbeatInterval
        // seconds; with an interval of 30 that means beats at 2, 32 and 62 seconds.
        heartbeatTask = config.getScheduler().scheduleAtFixedRate(this::sendHeartbeat, 2L, config.heartbeatInterval, TimeUnit.SECONDS);
    }


    private synchronized void stopHeartbeat() {
        ConnLogger.debug("Heartbeat", "stop heartbeat, conn:" + connection);
        // Clearing the handle after cancelling lets the next login start a new task; cancel(true)
        // also interrupts a send that is running.
        if (heartbeatTask != null) {
            heartbeatTask.cancel(true);
            heartbeatTask = null;
        }
    }

    @Override
    public void onLoginSuccess(long uid) {
        this.startHeartbeat();
    }

    @Override
    public void onLogoutSuccess() {
        this.stopHeartbeat();
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        if (packet.cmd.equals(heartbeatCode)) {
            ConnLogger.debug("Heartbeat", "接收到心跳回包: " + packet.rescode);
            // The reply's rescode is only logged, so failed replies yield an rtt too.
            long rtt = ConnUtils.elapsedRealtime() - lastPingTime;
            connection.sendMessage(new HeartbeatEvent(rtt));
        }
    }

    @Override
    public void onChannelInActive() {
        // Heartbeats stop as soon as the channel goes down and restart only on the next login
        // success.
        stopHeartbeat();
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onShutdown() {
        stopHeartbeat();
    }

    @Override
    public void onConnectStart() {
    }

    @Override
    public void onConnectCanceled(final HostPort server, final long time) {
        ConnStateEvents.fireConnectCanceled(this, server, time);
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
    public void onUserEvent(Object evt) {
        ConnStateEvents.fireUserEvent(this, evt);
    }
}
