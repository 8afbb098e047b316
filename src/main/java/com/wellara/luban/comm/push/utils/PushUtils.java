/*
 * Helpers for the push layer. They start background threads and check notification permission and
 * foreground state. They also post a notification built from an InkePushMessage, create the
 * PendingIntent that opens InkePushDispatcher, and validate notification channel ids.
 */
package com.wellara.luban.comm.push.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.push.image.HttpBitmapLoader;
import app.push.log.PushLog;
import app.push.notification.PushNotificationBuilder;

import com.wellara.luban.comm.push.exception.NotificationConfigException;
import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;
import com.wellara.luban.comm.push.platform.inke.InkePushMessage;
import com.quavatro.ingkee.logger.IKLog;

import java.util.List;

public class PushUtils {

    /**
     * Starts a new, unpooled thread on each call. Nothing waits for or joins it.
     */
    public static void runInThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static boolean isNotificationEnabled(Context context) {
        try {
            NotificationManagerCompat notification = NotificationManagerCompat.from(context);
            return notification.areNotificationsEnabled();
        } catch (NoSuchMethodError e) {
            return false;
        }
    }

    public static void showNotification(Context context, InkePushMessage inkePushMessage) {
        PushNotificationBuilder pushNotificationBuilder = new PushNotificationBuilder(context, new HttpBitmapLoader());
        // Only the notify call is guarded, so exceptions from building the notification reach the
        // caller. The message id is used as the notification id, so a later message with the same
        // id replaces the one shown.
        Notification notification = pushNotificationBuilder.build(context, inkePushMessage);

        try {
            NotificationManagerCompat.from(context).notify(inkePushMessage.getId(), notification);
        } catch (Exception e) {
            IKLog.e("PushUtils", "showNotification:" + e.getMessage());
        }
    }

    /***
     * app是否在后台
     * @param context 上下文
     * @return true表示app在后台运行,false表示当前app在前台显示
     */
    public static boolean isAppInBackground(Context context) {
        boolean isBackground = true;
        // 获取activity管理器
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 只要有一个前台进程包含本应用的包名，就认为应用不在后台运行
        if (am != null && Build.VERSION.SDK_INT > 20) {
            // 高版本用 getRunningAppProcesses 方法
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess != null) {
                        // Only IMPORTANCE_FOREGROUND counts. A process of this app at any lower
                        // importance leaves the result true.
                        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (String activeProcess : appProcess.pkgList) {
                                if (TextUtils.equals(activeProcess, context.getPackageName())) {
                                    isBackground = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isBackground;
    }

    public static PendingIntent createPendingIntent(Context context, String content, int id) {
        Intent intent = new Intent(context, InkePushDispatcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", content);
        // id is the request code, so different ids give separate PendingIntents. For the same id,
        // FLAG_UPDATE_CURRENT replaces the existing intent's data extra with this content.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 校验channel_id不为空，且已在本应用的通知渠道中配置，否则报告配置错误。
     */
    public static void checkChannelId(Context context, String channelId, String rawData) {
        if (TextUtils.isEmpty(channelId)) {
            logConfigError("channel_id不能为空，请检查服务推送数据，原始数据为：" + rawData);
            return;
        }
        // From Android 8.0 on, a null result means the channel was never created by this app, and
        // this case is reported as a config error; below 8.0 there are no channels to look up.
        NotificationChannel channel = NotificationManagerCompat.from(context).getNotificationChannel(channelId);
        if (channel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            logConfigError("channel_id为：" + channelId + "，与lubancomm或者luban_laucher初始化时配置的channel信息匹配不上");
        }
    }

    /**
     * When PushLog is enabled, a NotificationConfigException is thrown to the caller of
     * checkChannelId. Otherwise the message is only logged under the LubanComm tag.
     */
    private static void logConfigError(String msg) {
        if (PushLog.isEnabled()) {
            throw new NotificationConfigException(msg);
        } else {
            IKLog.e("LubanComm", msg);
        }
    }

}
