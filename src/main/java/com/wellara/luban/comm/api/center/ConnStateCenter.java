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
    private final List<IConnStateListener> mConnStateListeners = new CopyOnWriteArrayList<>();

    public void addConnStateListener(IConnStateListener listener) {
        if (!mConnStateListeners.contains(listener)) {
            mConnStateListeners.add(listener);
        }
    }

    public List<IConnStateListener> getConnStateListeners() {
        return mConnStateListeners;
    }

    public void onLoginSuccess(long costMs) {
        ConnUtils.forEach(mConnStateListeners, (listener) -> listener.onLogin(costMs));
    }

    public void onLogoutSuccess() {
        ConnUtils.forEach(mConnStateListeners, IConnStateListener::onLogout);
    }

    public void removeConnStateListener(IConnStateListener listener) {
        mConnStateListeners.remove(listener);
    }

    public void onReconnect() {
        ConnStateEvents.fireReconnect(this);
    }

    public void onPacketSent(InkeProtocol packet) {
        ConnStateEvents.firePacketSent(this, packet);
    }

    public void onConnecting(HostPort hostPort, long connectId) {
        ConnStateEvents.fireConnecting(this, hostPort, connectId);
    }

    public void onDisconnect() {
        ConnStateEvents.fireDisconnect(this);
    }

    public void onClosed() {
        ConnStateEvents.fireClosed(this);
    }

    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    public void onConnectFailed(Throwable cause, long connectId) {
        ConnStateEvents.fireConnectFailed(this, cause, connectId);
    }

    public void onConnectSuccess(HostPort hostPort, long connectId) {
        ConnStateEvents.fireConnectSuccess(this, hostPort, connectId);
    }

    public void onExceptionCaught(Throwable cause) {
        ConnStateEvents.fireExceptionCaught(this, cause);
    }

    public void onUserEvent(Object evt) {
        ConnStateEvents.fireUserEvent(this, evt);
    }
}
