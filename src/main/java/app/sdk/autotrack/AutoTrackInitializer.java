/*
 * Starts auto-tracking with its biz field set to the app name read from AppIdMeta for this
 * context.
 */
package app.sdk.autotrack;

import android.content.Context;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.autotrack.AutoTrackConfig;
import com.quavatro.ingkee.autotrack.AutoTrackManager;

public class AutoTrackInitializer {
    public static void init(final Context context) {
        final AutoTrackConfig config = new AutoTrackConfig();
        config.biz = AppIdMeta.obtainFrom(context).appName;
        AutoTrackManager.getInstance().initAutoTrack(context, config);
    }
}
