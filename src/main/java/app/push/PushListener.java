/*
 * Callback contract for push messages: NotificationHandler asks canHandle before passing a
 * notification's link, and PassThroughHandler delivers pass-through JSON.
 */
package app.push;

import android.content.Context;

import org.json.JSONObject;

public interface PushListener {
    /**
     * 通知消息过滤
     * true 消息接收
     */
    boolean canHandle(Context context, int channelType, JSONObject jsonObject);

    /**
     * 通知消息的处理
     */
    void onLinkNotification(Context context, int channelType, String link);

    /**
     * 透传消息的处理
     */
    void onPassThrough(Context context, int channelType, JSONObject jsonObject);
}
