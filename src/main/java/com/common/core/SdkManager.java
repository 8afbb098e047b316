package com.common.core;

import android.content.Context;

import com.wellara.luban.comm.api.NotificationChannelParams;

import app.sdk.SdkInitializer;

/**
 * The app's entry into the SDK: initialize runs SdkInitializer's first stage, start its second
 * with the app's one notification channel. Pushes name this channel in body.channel_id.
 */
public class SdkManager {
    public static final String PUSH_GROUP_ID = "wifiaid_push";
    /**
     * Android keys channel settings by id. A new id makes a new channel, while the old one and the
     * user's choices for it remain.
     */
    public static final String PUSH_CHANNEL_ID = "wifiaid_push_default";

    public static void initialize(Context context) {
        // The application context is passed on, so an activity context is never handed to the SDK.
        SdkInitializer.getInstance().init(context.getApplicationContext());
    }

    public static void start(Context context) {
        NotificationChannelParams params = new NotificationChannelParams()
                .add(new NotificationChannelParams.ChannelInfo(PUSH_GROUP_ID, "推送",
                        PUSH_CHANNEL_ID, "消息通知"));
        SdkInitializer.getInstance().initNotificationChannel(params);
    }
}
