/*
 * Keeps the registered IConnStateListener objects and acts as the ConnStateCallback for a
 * connection. Login and logout successes go out to every registered listener through
 * ConnUtils.forEach. Every other callback is handed to the matching static ConnStateEvents method,
 * with this center passed as the callback argument. Registration skips a listener that is already
 * present.
 */
package com.wellara.luban.comm.api.center;

import com.wellara.luban.comm.api.IConnStateListener;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnStateCenter implements ConnStateCallback {
    private static final String TAG = "ConnStateCenter";
    /**
     * A copy-on-write list copies its backing array on each add or remove, so reading it needs no
     * lock.
     */
    private final List<IConnStateListener> mConnStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are found with contains, which uses equals, so a listener registered twice is
     * still notified only once per event.
     */
    public void addConnStateListener(IConnStateListener listener) {
        if (!mConnStateListeners.contains(listener)) {
            mConnStateListeners.add(listener);
        }
    }

    /**
     * Returns the backing list itself, not a copy. Anything added through it skips the duplicate
     * check and takes part in the next dispatch.
     */
    public List<IConnStateListener> getConnStateListeners() {
        return mConnStateListeners;
    }

    public void onLoginSuccess(long uid) {
        ConnUtils.forEach(mConnStateListeners, (listener) -> listener.onLogin(uid));
    }

    public void onLogoutSuccess() {
        ConnUtils.forEach(mConnStateListeners, IConnStateListener::onLogout);
    }

    /**
     * Removes one matching occurrence; removing a listener that was never registered has no
     * effect.
     */
    public void removeConnStateListener(IConnStateListener listener) {
        mConnStateListeners.remove(listener);
    }

    /**
     * ConnStateEvents.fireShutdown has an empty body, so this callback and the other
     * ConnStateEvents-backed callbacks below reach no listener.
     */
    public void onShutdown() {
        ConnStateEvents.fireShutdown(this);
    }

    public void onPacketReceived(InkeProtocol packet) {
        ConnStateEvents.firePacketReceived(this, packet);
    }

    public void onConnectCanceled(HostPort hostPort, long costMs) {
        ConnStateEvents.fireConnectCanceled(this, hostPort, costMs);
    }

    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    public void onConnectFailed(Throwable cause, long costMs) {
        ConnStateEvents.fireConnectFailed(this, cause, costMs);
    }

    public void onConnectSuccess(HostPort hostPort, long costMs) {
        ConnStateEvents.fireConnectSuccess(this, hostPort, costMs);
    }

    public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught(this, cause);
    }

    public void onUserEvent(Object evt) {
        ConnStateEvents.fireUserEvent(this, evt);
    }
}
