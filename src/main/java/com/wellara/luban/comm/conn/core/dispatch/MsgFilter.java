/*
 * Pairs one cmd and type pattern with a listener, where "*" matches any value. For a packet that
 * has entries, the listener is called once for each "ms" entry whose "tp" matches, and before each
 * call the shared packetJson's "ms" is replaced by a one-element array holding that entry. A
 * packet with no entries is passed through whole only when its type counts as "".
 */
package com.wellara.luban.comm.conn.core.dispatch;

import android.text.TextUtils;
import android.util.Log;

import com.wellara.luban.comm.conn.core.util.ConnLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只处理特定的 cmd type
 * 从json{"b":{"ev":"multiple_action"},"ms":[{"msg_status":0,"time":1572427058590,"tp":"heartbeat"}]}
 * 中剥离对应的单个ms数据
 */
public class MsgFilter {

    public String cmd;
    public String type;
    public MsgListener listener;

    public MsgFilter(String cmd, String type, MsgListener listener) {
        this.cmd = cmd;
        this.type = type;
        this.listener = listener;
    }

    /**
     * Example: cmd "*" with type "heartbeat" matches ("multiple_action", "heartbeat") but not
     * ("multiple_action", "chat").
     */
    private boolean matches(String cmd, String type) {
        return (TextUtils.equals(this.cmd, "*") || TextUtils.equals(this.cmd, cmd))
                && (TextUtils.equals(this.type, "*") || TextUtils.equals(this.type, type));
    }

    public void dispatch(String cmd, JSONArray array, final JSONObject packetJson) {
        // With no entries the type compared is "", so only filters whose type is "" or "*" receive
        // the whole packet.
        if (array == null || array.length() < 1) {
            if (matches(cmd, "")) {
                listener.onMessage(packetJson);
            }
            return;
        }

        int len = array.length();
        for (int i = 0; i < len; i++) {
            final JSONObject msg = array.optJSONObject(i);
            String type = msg.optString("tp");
            if (!matches(cmd, type)) {
                continue;
            }
            // packetJson is changed in place and reused for each call, so a listener that keeps
            // the object will later see "ms" overwritten by the next match.
            final JSONArray newArray = new JSONArray();
            newArray.put(msg);
            // If the put fails, the failure is logged and the listener is still called with
            // whatever "ms" packetJson held before.
            try {
                packetJson.put("ms", newArray);
            } catch (JSONException ex) {
                ConnLogger.warn("MsgDispatcher", "更新ms失败 -> " + Log.getStackTraceString(ex));
            }
            listener.onMessage(packetJson);
        }
    }

}
