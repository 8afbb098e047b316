/*
 * Renders a push message as a high-priority notification that cancels itself when tapped. The
 * constructor picks the small icon once: the lb_notify_icon drawable if the app has one, otherwise
 * the app's own icon. build first creates the tap PendingIntent and gives up if there is none.
 * createNotification then loads the optional images through the injected BitmapLoader and chooses
 * between a plain large icon and a big-picture layout.
 */
package app.push.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.push.image.BitmapLoader;

import com.wellara.luban.comm.push.platform.inke.InkePushMessage;
import com.wellara.luban.comm.push.utils.PushUtils;

/**
 * 默认的通知渲染
 *
 */
public class PushNotificationBuilder implements NotificationBuilder {
    private final int mIconResId;
    private final BitmapLoader mBitmapLoader;

    public PushNotificationBuilder(final Context context, final BitmapLoader loader) {
        // 查找通知栏的ICON
        final int iconId = context.getResources().getIdentifier("lb_notify_icon", "drawable", context
                .getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so 0 triggers the fallback.
        if (iconId != 0) {
            mIconResId = iconId;
        } else {
            mIconResId = getAppIconResId(context);
        }
        mBitmapLoader = loader;
    }

    /**
     * Returns 0 if the package lookup throws; createNotification then skips setSmallIcon.
     */
    private static int getAppIconResId(final Context context) {
        final String packageName = context.getPackageName();
        int icon = 0;
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            icon = appInfo.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    @Override
    public Notification build(final Context context, final InkePushMessage msg) {
        final PendingIntent pi = PushUtils.createPendingIntent(context,
                msg.getPayload(),
                msg.getId());
        // Without a content intent no notification is built, and the caller receives null.
        if (pi == null) {
            return null;
        }
        return createNotification(context, pi, msg);
    }

    private Notification createNotification(final Context context,
                                            final PendingIntent pi,
                                            final InkePushMessage msg) {
        // Each image is loaded only when its URL is non-empty, and a failed load leaves it null.
        Bitmap pushImage = null;
        if (!TextUtils.isEmpty(msg.getImage())) {
            pushImage = mBitmapLoader.load(msg.getImage());
        }
        Bitmap smallImage = null;
        if (!TextUtils.isEmpty(msg.getSmallImageUrl())) {
            smallImage = mBitmapLoader.load(msg.getSmallImageUrl());
        }
        // The channel comes from the message, so every message is expected to carry a channel id.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, msg.getChannelId());
        builder.setContentTitle(msg.getTitle())
                .setContentText(msg.getBody())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Messages with the same aggregation type are grouped together in the shade.
        if (!TextUtils.isEmpty(msg.getAggType())) {
            builder.setGroup(msg.getAggType());
        }
        if (mIconResId != 0) {
            builder.setSmallIcon(mIconResId);
        }
        // The small image becomes the large icon only when the main image is missing; if both
        // load, the main image wins.
        if (smallImage != null && pushImage == null) {
            builder.setLargeIcon(smallImage);
        }
        if (pushImage != null) {
            // bigLargeIcon(null) hides the large icon in the expanded view, so the picture is not
            // shown twice.
            builder.setLargeIcon(pushImage)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon((Bitmap) null)
                            .bigPicture(pushImage));
        }
        return builder.build();
    }
}
