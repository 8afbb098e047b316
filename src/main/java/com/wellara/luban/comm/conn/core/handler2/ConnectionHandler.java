package com.wellara.luban.comm.conn.core.handler2;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.BackoffPolicy;
import com.wellara.luban.comm.conn.core.address.HostPort;

import app.conn.core.ConnConfig;
import app.conn.manager.Connection;

/**
 * Paces outgoing packets through a backoff policy and forwards connection state callbacks to
 * ConnStateEvents with this handler as source.
 */
public class ConnectionHandler extends PipelineHolder implements ConnStateCallback {
    private final BackoffPolicy backoff;
    private final ConnConfig executor;

    public ConnectionHandler(ConnConfig executor, int initialDelay, float multiplier, int maxDelay) {
        this.backoff = new BackoffPolicy(initialDelay, multiplier, maxDelay);
        this.executor = executor;
    }

    @Override
    public void setPipeline(Connection pipeline) {
        super.setPipeline(pipeline);
        // Registers this handler for state callbacks on the connection, so the pipeline can only
        // be attached once; a second call throws from the superclass before the listener is added
        // twice.
        pipeline.addListener(this);
    }

    @Override public void onConnectSuccess(HostPort host, long elapsed) {
        // A successful connect restarts pacing from the initial delay and drops any pending
        // deferred write.
        backoff.reset();
    }

    @Override public void write(String packet) {
        // Writes within the current delay window are deferred on the configured scheduler; each
        // immediate write grows the delay.
        backoff.throttle(executor.getScheduler(), () -> getPipeline().connect(packet));
    }

    @Override public void onReconnect() {
        // reset already cancels the pending task, so the extra cancel is redundant but harmless.
        backoff.reset();
        backoff.cancel();
    }

    @Override public void onPacketSent(InkeProtocol packet) {
        ConnStateEvents.firePacketSent( this,packet);
    }

    @Override public void onConnecting(HostPort host, long backoff) {
        ConnStateEvents.fireConnecting( this,host, backoff);
    }

    @Override public void onDisconnect() {
        ConnStateEvents.fireDisconnect( this);
    }

    @Override public void onClosed() {
        ConnStateEvents.fireClosed( this);
    }

    @Override public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive( this);
    }

    @Override public void onConnectFailed(Throwable cause, long retryWait) {
        ConnStateEvents.fireConnectFailed( this,cause, retryWait);
    }

    @Override public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught( this,cause);
    }

    @Override public void onLoginSuccess(long gid) {
        ConnStateEvents.fireLoginSuccess( this,gid);
    }

    @Override public void onLogoutSuccess() {
        // fireHeartbeat is onLogoutSuccess's empty default: pacing has nothing to do on logout.
        ConnStateEvents.fireHeartbeat( this);
    }

    @Override public void onUserEvent(Object event) {
        ConnStateEvents.fireUserEvent( this,event);
    }

}
