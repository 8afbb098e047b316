/*
 * Static dispatch helpers, one for each ConnStateCallback event, each taking the callback followed
 * by that event's arguments. Every body is empty, so a call returns at once without touching the
 * callback. ConnStateCenter routes its non-login callbacks here. It never calls fireLoginSuccess
 * or fireLogoutSuccess, because it notifies its own listeners for those two events.
 */
package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.address.HostPort;

/* ConnStateCallback 各回调的默认空实现 */
public final class ConnStateEvents {
    public static void fireChannelActive(ConnStateCallback callback) {
    }

    public static void fireLoginSuccess(ConnStateCallback callback, long uid) {
    }

    public static void firePacketReceived(ConnStateCallback callback, InkeProtocol packet) {
    }

    public static void fireConnectCanceled(ConnStateCallback callback, HostPort hostPort, long costMs) {
    }

    public static void fireUserEvent(ConnStateCallback callback, Object eventObject) {
    }

    public static void fireExceptionCaught(ConnStateCallback callback, Throwable cause) {
    }

    public static void fireConnectFailed(ConnStateCallback callback, Throwable cause, long costMs) {
    }

    public static void fireChannelInactive(ConnStateCallback callback) {
    }

    public static void fireConnectSuccess(ConnStateCallback callback, HostPort hostPort, long costMs) {
    }

    public static void fireConnectStart(ConnStateCallback callback) {
    }

    public static void fireLogoutSuccess(ConnStateCallback callback) {
    }

    public static void fireShutdown(ConnStateCallback callback) {
    }
}
