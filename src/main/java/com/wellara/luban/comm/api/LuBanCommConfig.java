/*
 * Caller-supplied settings for push: a notification channel hook and a push-enable flag that
 * defaults to true.
 */
package com.wellara.luban.comm.api;

import android.app.NotificationManager;

public interface LuBanCommConfig {

    default boolean isOpenInkePush() {
        return true;
    }
    void createNotificationChannel(NotificationManager notificationManager);
}
