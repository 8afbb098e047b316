/*
 * Parses each received packet's text as JSON through ConnUtils.parseJson and offers the result to
 * every registered MsgFilter, which passes only matching messages on to its listener. Filters are
 * added and removed by identity of their listener, and they live in a copy-on-write list, so
 * registration can change while a dispatch walks a snapshot. Every connection state callback is
 * forwarded unchanged to ConnStateEvents, with this dispatcher as the source.
 */
package com.wellara.luban.comm.conn.core.dispatch;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息过滤器
 */
public class FilteredDispatcher implements ConnStateCallback {

    /**
     * Copy-on-write, so the loops in dispatch and removeListener walk a snapshot, and calling
     * remove inside the loop does not throw ConcurrentModificationException.
     */
    private final List<MsgFilter> filters = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are allowed, so registering the same cmd, type and listener twice delivers each
     * match twice.
     */
    public void addFilter(String cmd, String type, MsgListener taker) {
        this.filters.add(new MsgFilter(cmd, type, taker));
    }

    public final void dispatchMessage(final InkeProtocol packet) {
        ConnUtils.parseJson(packet.text, this::dispatch);
    }

    /**
     * Yields "" when there is no "b" object, and optString also yields "" when "ev" is missing, so
     * such packets match only filters whose cmd is "" or "*".
     */
    private static String getEventName(JSONObject packetJson) {
        // json {"b":{"ev":"multiple_action"},"ms":[{"msg_status":0,"time":1572427058590,"tp":"heartbeat"}]}
        final JSONObject bodyJson = packetJson.optJSONObject("b");
        if (bodyJson == null) {
            return "";
        }
        return bodyJson.optString("ev");
    }

    /**
     * Compares by reference and removes every filter holding this listener, whatever its cmd and
     * type.
     */
    public void removeListener(final MsgListener taker) {
        for (final MsgFilter element: filters){
            if (element.listener == taker) {
                filters.remove(element);
            }
        }
    }

    @Override
    public void onPacketReceived(final InkeProtocol packet) {
        dispatchMessage(packet);
    }

    /**
     * The "ms" array is read once before the loop, so each filter walks the original entries even
     * though MsgFilter replaces "ms" inside the shared packetJson. When "ms" is absent, msgs is
     * null and MsgFilter treats it as an empty array.
     */
    private void dispatch(final JSONObject packetJson) {
        final String cmd = getEventName(packetJson);
        final JSONArray msgs = packetJson.optJSONArray("ms");
        for (final MsgFilter element: filters){
            element.dispatch(cmd, msgs, packetJson);
        }
    }

    /**
     * This and the remaining state callbacks do no work of their own and only forward through
     * ConnStateEvents.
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
