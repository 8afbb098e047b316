package com.wellara.luban.comm.conn.core.handler2;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.BackoffPolicy;
import com.wellara.luban.comm.conn.core.address.HostPort;

import app.conn.core.ConnConfig;
import app.conn.manager.Connection;

/**
 * Paces connect attempts through a backoff policy and forwards connection state callbacks to
 * ConnStateEvents with this handler as source.
 */
public class ConnectionHandler extends PipelineHolder implements ConnStateCallback {
    private final BackoffPolicy backoff;
    private final ConnConfig config;

    public ConnectionHandler(ConnConfig config, int initialDelay, float multiplier, int maxDelay) {
        this.backoff = new BackoffPolicy(initialDelay, multiplier, maxDelay);
        this.config = config;
    }

    @Override
    public void setPipeline(Connection pipeline) {
        super.setPipeline(pipeline);
        // Registers this handler for state callbacks on the connection, so the pipeline can only
        // be attached once; a second call throws from the superclass before the listener is added
        // twice.
        pipeline.addListener(this);
    }

    @Override public void onConnectSuccess(HostPort host, long cost) {
        // A successful connect restarts pacing from the initial delay and drops any pending
        // deferred connect.
        backoff.reset();
    }

    @Override public void connect(String reason) {
        // Connects within the current delay window are deferred on the configured scheduler; each
        // immediate connect grows the delay.
        backoff.throttle(config.getScheduler(), () -> getPipeline().connect(reason));
    }

    @Override public void onShutdown() {
        // reset already cancels the pending task, so the extra cancel is redundant but harmless.
        backoff.reset();
        backoff.cancel();
    }

    @Override public void onPacketReceived(InkeProtocol packet) {
        ConnStateEvents.firePacketReceived( this,packet);
    }

    @Override public void onConnectCanceled(HostPort host, long cost) {
        ConnStateEvents.fireConnectCanceled( this,host, cost);
    }

    @Override public void onChannelActive() {
        ConnStateEvents.fireChannelActive( this);
    }

    @Override public void onConnectStart() {
        ConnStateEvents.fireConnectStart( this);
    }

    @Override public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive( this);
    }

    @Override public void onConnectFailed(Throwable cause, long cost) {
        ConnStateEvents.fireConnectFailed( this,cause, cost);
    }

    @Override public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught( this,cause);
    }

    @Override public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess( this,uid);
    }

    @Override public void onLogoutSuccess() {
        // fireLogoutSuccess is onLogoutSuccess's empty default: pacing has nothing to do on logout.
        ConnStateEvents.fireLogoutSuccess( this);
    }

    @Override public void onUserEvent(Object event) {
        ConnStateEvents.fireUserEvent( this,event);
    }

}
