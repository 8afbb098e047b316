/*
 * Parses pass-through messages as JSON, drops those with no taskid or a taskid already seen,
 * reports arrival, then delivers the JSON to LuBanComm's push listeners on the main thread.
 */
package app.push.passthrough;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.wellara.luban.comm.api.LuBanComm;

import app.push.PushListener;
import app.push.track.PushTrackReporter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PassThroughHandler {
    /**
     * Synchronized because messages may arrive on several threads; ids are never removed, so each
     * taskid is accepted once per process.
     */
    private static final Set<String> receivedTaskIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Bound to the main looper so listener callbacks run on the UI thread, whatever thread
     * received the message.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void handlePassThrough(final Context context, final int channelType, final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Log.d("PassThroughHandler", String.format(Locale.US, "收到透传消息：channelType = %d, msg = %s", channelType, msg));
        try {
            final JSONObject jsonObject = new JSONObject(msg);

            // optString yields an empty string when taskid is missing, so that case fails the next
            // check.
            String taskId = jsonObject.optString("taskid");
            if (TextUtils.isEmpty(taskId)) {
                Log.e("PassThroughHandler", "收到透传消息, task is empty");
                return;
            }

            // The add is the check, so of two threads with the same taskid only one gets past it.
            if (!receivedTaskIds.add(taskId)) {
                Log.e("PassThroughHandler", "收到重复的透传消息~:" + taskId);
                return;
            }

            // Arrival is tracked on the calling thread before the post, and only for first-seen
            // taskids.
            PushTrackReporter.trackPushArrive(context, toStr(channelType), jsonObject);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener list is read when the Runnable runs, not when the message
                    // arrived, and comes from LuBanComm rather than PushFacade.
                    List<PushListener> pushListeners = LuBanComm.getInstance().getPushListeners();
                    for (PushListener pushListener : pushListeners) {
                        pushListener.onPassThrough(context, channelType, jsonObject);
                    }
                }
            });

        } catch (JSONException jsonException) {
            // Unparseable messages are logged and dropped before any taskid is recorded.
            jsonException.printStackTrace();
            Log.e("PassThroughHandler", "收到透传消息解析失败~ " + Log.getStackTraceString(jsonException));
        }
    }

    private static String toStr(int channelType) {
        return String.valueOf(channelType);
    }
}
