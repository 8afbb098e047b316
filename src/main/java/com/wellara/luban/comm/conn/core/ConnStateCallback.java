package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.address.HostPort;

public interface ConnStateCallback {
    void onReconnect();

    void onPacketSent(InkeProtocol packet);

    void onConnecting(HostPort hostPort, long connectId);

    void onDisconnect();

    void onClosed();

    void onChannelInActive();

    void onConnectFailed(Throwable cause, long connectId);

    void onConnectSuccess(HostPort hostPort, long connectId);

    void onExceptionCaught(Throwable cause);

    void onLoginSuccess(long costMs);

    void onLogoutSuccess();

    void onUserEvent(Object evt);
}
