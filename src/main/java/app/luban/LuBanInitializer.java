package app.luban;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.api.LuBanCommConfig;
import com.wellara.luban.comm.api.NotificationChannelParams;

/**
 * Inits LuBanComm (config refresh and push setup); connecting for a user is left to the caller
 * of LuBanComm.start.
 */
public class LuBanInitializer {

    public static void initLuBanComm(Context context, final NotificationChannelParams params) {
        // init takes an Application. An application context that is not one would throw
        // ClassCastException here.
        Application app = (Application) context.getApplicationContext();
        LuBanComm.getInstance().init(app, new LuBanCommConfig() {
            /**
             * Called by PushFacade on Android 8+ only: one group and one channel per ChannelInfo.
             */
            @Override
            public void createNotificationChannel(NotificationManager notificationManager) {
                // With null params no group or channel is created.
                if (params == null) {
                    return;
                }
                for (NotificationChannelParams.ChannelInfo info : params.getChannels()) {
                    // The group is created before the channel that names it. Calling again with
                    // the same ids updates the names and adds no duplicates.
                    notificationManager.createNotificationChannelGroup(
                            new NotificationChannelGroup(info.groupId, info.groupName));
                    NotificationChannel channel = new NotificationChannel(info.channelId,
                            info.channelName, info.importance);
                    channel.setGroup(info.groupId);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        });
    }
}
