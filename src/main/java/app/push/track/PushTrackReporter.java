/*
 * Reports three tracking events through the Trackers singleton: whether notifications are enabled,
 * that a push arrived, and that a push was clicked. The arrival and click events fill the same
 * fields from the push payload JSON and from device build info. They differ only in is_notify (0
 * for arrival, 1 for click) and in the event name.
 */
package app.push.track;

import android.content.Context;
import android.os.Build;

import com.wellara.luban.comm.push.track.entity.TrackPushArrive;
import com.wellara.luban.comm.push.track.entity.TrackPushClick;
import com.wellara.luban.comm.push.track.entity.TrackPushSwitchMoni;
import com.wellara.luban.comm.push.utils.PushUtils;
import com.quavatro.ingkee.tracker.Trackers;

import org.json.JSONObject;

public class PushTrackReporter {

    public static void trackPushSwitch(Context context) {
        TrackPushSwitchMoni trackPushSwitchMoni = new TrackPushSwitchMoni();
        // The notification permission state is sent as the string "on" or "off".
        trackPushSwitchMoni.status = PushUtils.isNotificationEnabled(context) ? "on" : "off";

        Trackers.getInstance().sendTrackData(trackPushSwitchMoni, "push_switch_moni", "action", false);
    }

    public static void trackPushArrive(Context context, String pushType, JSONObject payload) {
        TrackPushArrive pushArrive = new TrackPushArrive();
        // optString yields "" for missing keys, but payload itself must be non-null.
        pushArrive.task_id = payload.optString("taskid");
        // timestamp is the local report time in milliseconds; msg_timestamp is copied from the
        // payload.
        pushArrive.timestamp = String.valueOf(System.currentTimeMillis());
        pushArrive.msg_timestamp = payload.optString("timestamp");
        pushArrive.agg_type = payload.optString("agg_type");
        pushArrive.push_type = pushType;
        // 0 marks an arrival; trackPushClick sends 1 in the same field.
        pushArrive.is_notify = 0;
        pushArrive.notify_enabled = PushUtils.isNotificationEnabled(context) ? 1 : 0;
        pushArrive.brand = Build.BRAND;
        pushArrive.model = Build.MODEL;
        pushArrive.build_incremental = Build.VERSION.INCREMENTAL;

        Trackers.getInstance().sendTrackData(pushArrive, "lb_push_arrive", "action", false);
    }

    /**
     * Parameter order differs from trackPushArrive: here the payload comes before pushType.
     */
    public static void trackPushClick(Context context, JSONObject payload, String pushType) {
        TrackPushClick pushClick = new TrackPushClick();
        pushClick.task_id = payload.optString("taskid");
        pushClick.timestamp = String.valueOf(System.currentTimeMillis());
        pushClick.msg_timestamp = payload.optString("timestamp");
        pushClick.agg_type = payload.optString("agg_type");
        pushClick.push_type = pushType;
        pushClick.is_notify = 1;
        pushClick.notify_enabled = PushUtils.isNotificationEnabled(context) ? 1 : 0;
        pushClick.brand = Build.BRAND;
        pushClick.model = Build.MODEL;
        pushClick.build_incremental = Build.VERSION.INCREMENTAL;

        Trackers.getInstance().sendTrackData(pushClick, "lb_push_click", "action", false);
    }
}
