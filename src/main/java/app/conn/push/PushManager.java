/*
 * Handles incoming push packets on a connection. A push whose basic is not BASIC_ACK, or one not
 * flagged needack, goes straight to the PushMessageListener observers through a PushNotifier. A
 * needack push with a taskid is held in pendingAcks, and its taskid is reported to the
 * PushAckListener and sent back in a CMD_PUSH_ACK packet. The push is dispatched only when a
 * CMD_PUSH_ACK_REPLY names that taskid. With no connection set, flagged pushes are held but no ACK
 * is sent, and each new connect attempt drops whatever is still held.
 */
package app.conn.push;

import android.text.TextUtils;

import app.conn.ConnectionClient;
import app.conn.manager.RequestCallback;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.constant.ProtocolStates;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager implements ConnStateCallback {

    /**
     * Pushes waiting for the server's ACK reply, keyed by taskid; a repeated taskid overwrites the
     * earlier push.
     */
    private final Map<String, JSONObject> pendingAcks = new ConcurrentHashMap<>();
    private final PushNotifier notifier = new PushNotifier();
    private ConnectionClient conn;
    /**
     * Each reader copies this into a local before the null check, so a concurrent
     * setListener(null) cannot slip in between the check and the call.
     */
    private volatile PushAckListener listener;

    public void setConnection(ConnectionClient conn) {
        this.conn = conn;
    }

    @Override
    public void onConnectStart() {
        // Pushes whose ACK reply never came are discarded here, not delivered.
        pendingAcks.clear();
    }

    public void setListener(PushAckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPacketReceived(InkeProtocol msg) {
        if (CommandCodes.CMD_PUSH_MSG.equals(msg.cmd)) {
            ConnLogger.debug("PushConnStateObserver", "收到推送消息~");
            // Unless basic is BASIC_ACK, pushes are delivered right away with no ACK.
            if (!ProtocolStates.BASIC_ACK.equals(msg.basic)) {
                // Each object handed back by parseJson goes to the observers as is.
                ConnUtils.parseJson(msg.text, this::dispatch);
            } else {
                // Messages that need an ACK are held until the server answers the ACK
                final List<String> needAckList = new ArrayList<>();
                ConnUtils.parseJson(msg.text, pushJson -> {
                    if (pushJson.optBoolean("needack", false)) {
                        String taskId = pushJson.optString("taskid");
                        // A needack push with an empty taskid is neither held nor dispatched.
                        if (!TextUtils.isEmpty(taskId)) {
                            needAckList.add(taskId);
                            pendingAcks.put(taskId, pushJson);
                        }
                    } else {
                        dispatch(pushJson);
                    }
                });
                // An ACK packet is built only when at least one taskid was collected.
                if (!needAckList.isEmpty()) {
                    ConnLogger.debug("PushConnStateObserver", "needAckList = " + needAckList.toString());
                    if (conn == null) {
                        ConnLogger.debug("PushConnStateObserver", "onChannelRead conn is null");
                        // The flagged pushes stay in pendingAcks, so a later ACK reply naming them
                        // can still deliver them.
                        return;
                    }
                    final PushAckListener pl = listener;
                    if (pl != null) {
                        // conn.getUser().value is passed as the connection id to every listener
                        // callback.
                        pl.onPushArrive(conn.getUser().value, needAckList);
                    }
                    // 发送ACK到服务器
                    String body = buildAckBody(needAckList);
                    // The ACK reuses the push's JSON header and carries BASIC_ACK.
                    InkeProtocol ack = conn.buildPacket(CommandCodes.CMD_PUSH_ACK);
                    ack.basic = ProtocolStates.BASIC_ACK;
                    ack.headerInJson = msg.headerInJson;
                    ack.body = ConnUtils.toUtf8Bytes(body);
                    conn.sendRequest(ack, new RequestCallback() {

                        @Override
                        public void onFail(int code, Throwable e, JSONObject json) {
                            // A failed ACK drops the held pushes, so they are never dispatched,
                            // and the listener gets code 1 with the cause.
                            ConnLogger.error("PushConnStateObserver", "推送ACK消息发送失败，code: " + code, e);
                            for (String t : needAckList) {
                                pendingAcks.remove(t);
                            }
                            PushAckListener pl = listener;
                            if (pl != null) {
                                pl.onSendSynResult(conn.getUser().value, needAckList, 1, e);
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            // On success the pushes stay held until the reply names them; the
                            // listener gets code 0.
                            ConnLogger.info("PushConnStateObserver", "推送ACK消息发送完成");
                            PushAckListener pl = listener;
                            if (pl != null) {
                                pl.onSendSynResult(conn.getUser().value, needAckList, 0, null);
                            }
                        }
                    });
                }
            }
        } else if (CommandCodes.CMD_PUSH_ACK_REPLY.equals(msg.cmd)) {
            final List<String> taskList = new ArrayList<>();
            // Every non-empty taskid in the reply is reported, held or not, but only held pushes
            // are dispatched, and only once because they are removed.
            ConnUtils.parseJson(msg.text, errorJson -> {
                String taskId = errorJson.optString("taskid");
                if (!TextUtils.isEmpty(taskId)) {
                    taskList.add(taskId);
                    if (pendingAcks.containsKey(taskId)) {
                        JSONObject temp = pendingAcks.remove(taskId);
                        dispatch(temp);
                    }
                }
            });
            ConnLogger.debug("PushConnStateObserver", "收到推送ACK响应，taskList = " + taskList.toString());
            PushAckListener pl = listener;
            if (pl != null) {
                pl.onRevAckResult(conn.getUser().value, taskList);
            }
        }
    }

    public void removeObserver(PushMessageListener listener) {
        notifier.deleteObserver(listener);
    }

    /**
     * For ids a and b the array is [{"taskid":"a"},{"taskid":"b"}], which conn.sendJsonArray turns
     * into the ACK body string.
     */
    private String buildAckBody(Iterable<String> needAckList) {
        JSONArray reqBody = new JSONArray();
        for (String id : needAckList) {
            try {
                JSONObject item = new JSONObject();
                item.put("taskid", id);
                reqBody.put(item);
            } catch (JSONException e) {
                // Putting a string under a constant key is not expected to throw, so this branch
                // is treated as unreachable.
                throw new RuntimeException("impossible", e);
            }
        }
        return conn.sendJsonArray(reqBody);
    }

    public void addObserver(PushMessageListener listener) {
        notifier.addObserver(listener);
    }

    /**
     * Observable skips notifyObservers unless setChanged was called first, so both steps are
     * needed for every push.
     */
    public final void dispatch(JSONObject json) {
        notifier.setChanged();
        notifier.notifyObservers(json);
    }

    @Override
    public void onShutdown() {
        // This callback and the ones after it only forward the event to ConnStateEvents, with this
        // manager as the source.
        ConnStateEvents.fireShutdown(this);
    }

    @Override
    public void onConnectCanceled(HostPort address, long network) {
        ConnStateEvents.fireConnectCanceled(this, address, network);
    }

    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable e, long network) {
        ConnStateEvents.fireConnectFailed(this, e, network);
    }

    @Override
    public void onConnectSuccess(HostPort address, long network) {
        ConnStateEvents.fireConnectSuccess(this, address, network);
    }

    @Override
    public void onExceptionCaught(Throwable e) {
        ConnStateEvents.fireExceptionCaught(this, e);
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
