/*
 * Parses a notification message as JSON, reports the click, and hands its link field to each
 * PushFacade listener that accepts the message.
 */
package app.push.notify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.push.PushFacade;
import app.push.PushListener;
import app.push.track.PushTrackReporter;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {
    public static void dispatchNotification(Context context, int channelType, String msg) {
        // Null or empty messages are dropped before logging.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Log.d("NotificationHandler", String.format(Locale.US, "收到通知消息 channelType = %d, msg = %s", channelType, msg));
        JSONObject jsonObject = parseJson(msg);
        // Malformed JSON was already logged by parseJson; nothing is tracked or dispatched.
        if (jsonObject == null) {
            return;
        }
        // Tracked once per message, before and regardless of whether any listener accepts it.
        PushTrackReporter.trackPushClick(context, jsonObject, String.valueOf(channelType));
        // More than one listener may accept; each accepting listener gets the same link.
        for (PushListener listener : PushFacade.getInstance().getListeners()) {
            if (listener.canHandle(context, channelType, jsonObject)) {
                String link = jsonObject.optString("link");
                // optString gives an empty string for a missing link, so every accepting listener
                // hits this check and none is called.
                if (TextUtils.isEmpty(link)) {
                    Log.e("NotificationHandler", "收到通知类型消息 link is Empty");
                    continue;
                }
                listener.onLinkNotification(context, channelType, link);
            }
        }
    }

    private static JSONObject parseJson(String msg) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(msg);
        } catch (JSONException jsonException) {
            Log.e("NotificationHandler", "收到通知消息解析失败~ " + Log.getStackTraceString(jsonException));
        }
        return jsonObject;
    }
}
