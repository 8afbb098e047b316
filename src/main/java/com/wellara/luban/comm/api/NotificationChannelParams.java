/*
 * Collects notification channel descriptions in insertion order. add returns this for chaining,
 * and getChannels hands back the live list, so changes made through it change this object.
 */
package com.wellara.luban.comm.api;

import android.app.NotificationManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelParams {
    private final List<ChannelInfo> channels = new ArrayList<>();

    public NotificationChannelParams add(ChannelInfo channel) {
        channels.add(channel);
        return this;
    }

    public List<ChannelInfo> getChannels() {
        return channels;
    }

    /**
     * Group and channel ids and names are required by the constructor. Importance starts at
     * IMPORTANCE_DEFAULT, and withImportance changes it and returns this for chaining.
     */
    public static class ChannelInfo {
        public String groupId;
        public String groupName;
        public String channelId;
        public String channelName;

        public int importance = NotificationManager.IMPORTANCE_DEFAULT;

        public ChannelInfo(@NonNull String groupId, @NonNull String groupName, @NonNull String channelId, @NonNull String channelName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.channelId = channelId;
            this.channelName = channelName;
        }

        /**
         * 通知重要性级别
         * {@link  NotificationManager#IMPORTANCE_DEFAULT}
         */
        public ChannelInfo withImportance(int importance) {
            this.importance = importance;
            return this;
        }
    }
}
