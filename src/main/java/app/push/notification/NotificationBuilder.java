/*
 * Contract for turning one received push message into an Android notification that is ready to
 * post.
 */
package app.push.notification;

import android.app.Notification;
import android.content.Context;

import com.wellara.luban.comm.push.platform.inke.InkePushMessage;

/**
 * 通知渲染
 *
 */
public interface NotificationBuilder {

    Notification build(Context context, InkePushMessage msg);
}
