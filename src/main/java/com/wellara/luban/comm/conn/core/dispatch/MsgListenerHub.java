/*
 * Parses each received packet's text as JSON and hands the same object to every registered
 * listener in registration order, with no filtering by command or type. Listeners sit in a
 * copy-on-write list, so they can be added or removed while a dispatch is running. Each connection
 * state callback is forwarded unchanged to ConnStateEvents, with this hub as the source.
 */
package com.wellara.luban.comm.conn.core.dispatch;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 将消息包解析为json后分发给所有监听器
 */
public class MsgListenerHub implements ConnStateCallback {

    /**
     * Copy-on-write, so dispatch iterates a snapshot, and removing inside the loop in
     * removeListener does not throw ConcurrentModificationException.
     */
    private final List<MsgListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * No duplicate check is made, so a listener added twice receives each packet twice.
     */
    public void addListener(MsgListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Matches by reference and removes every occurrence of the listener.
     */
    public void removeListener(MsgListener taker) {
        for (MsgListener element: listeners){
            if (element == taker) {
                listeners.remove(element);
            }
        }
    }

    @Override
    public void onPacketReceived(final InkeProtocol packet) {
        dispatchMessage(packet);
    }

    /**
     * Every listener gets the same JSONObject, so changes one listener makes to it are seen by the
     * listeners after it.
     */
    private void dispatch(final JSONObject json) {
        for (final MsgListener listener: listeners) {
            listener.onMessage(json);
        }
    }

    /**
     * onPacketReceived is the entry point that calls this; the parsed object reaches listeners
     * through dispatch.
     */
    public final void dispatchMessage(final InkeProtocol packet) {
        ConnUtils.parseJson(packet.text, this::dispatch);
    }

    /**
     * This and the following state callbacks only forward through ConnStateEvents.
     */
    @Override
    public void onShutdown() {
        ConnStateEvents.fireShutdown(this);
    }

    @Override
    public void onConnectCanceled(HostPort hostPort, long cost)  {
        ConnStateEvents.fireConnectCanceled(this, hostPort, cost);
    }

    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    @Override
    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable th, long time) {
        ConnStateEvents.fireConnectFailed(this, th, time);
    }

    @Override
    public void onConnectSuccess(HostPort address, long time) {
        ConnStateEvents.fireConnectSuccess(this, address, time);
    }

    @Override
    public void onExceptionCaught(Throwable t) {
        ConnStateEvents.fireExceptionCaught(this, t);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }

    @Override
    public void onUserEvent(Object event) {
        ConnStateEvents.fireUserEvent(this, event);
    }

}
