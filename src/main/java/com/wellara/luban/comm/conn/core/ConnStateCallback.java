/*
 * Lifecycle callbacks for one connection: connect start, success, failure and cancellation with
 * address and elapsed milliseconds, channel activity, packets, exceptions, login, logout, user
 * events and shutdown.
 */
package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.address.HostPort;

public interface ConnStateCallback {
    void onShutdown();

    void onPacketReceived(InkeProtocol packet);

    void onConnectCanceled(HostPort hostPort, long costMs);

    void onChannelActive();

    void onConnectStart();

    void onChannelInActive();

    void onConnectFailed(Throwable cause, long costMs);

    void onConnectSuccess(HostPort hostPort, long costMs);

    void onExceptionCaught(Throwable cause);

    void onLoginSuccess(long uid);

    void onLogoutSuccess();

    void onUserEvent(Object evt);
}
