package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.address.HostPort;

/* ConnStateCallback 各回调的默认空实现 */
public final class ConnStateEvents {
    public static void fireDisconnect(ConnStateCallback callback) {
    }

    public static void fireLoginSuccess(ConnStateCallback callback, long costMs) {
    }

    public static void firePacketSent(ConnStateCallback callback, InkeProtocol packet) {
    }

    public static void fireConnecting(ConnStateCallback callback, HostPort hostPort, long connectId) {
    }

    public static void fireUserEvent(ConnStateCallback callback, Object eventObject) {
    }

    public static void fireExceptionCaught(ConnStateCallback callback, Throwable cause) {
    }

    public static void fireConnectFailed(ConnStateCallback callback, Throwable cause, long connectId) {
    }

    public static void fireChannelInactive(ConnStateCallback callback) {
    }

    public static void fireConnectSuccess(ConnStateCallback callback, HostPort hostPort, long connectId) {
    }

    public static void fireClosed(ConnStateCallback callback) {
    }

    public static void fireHeartbeat(ConnStateCallback callback) {
    }

    public static void fireReconnect(ConnStateCallback callback) {
    }
}
