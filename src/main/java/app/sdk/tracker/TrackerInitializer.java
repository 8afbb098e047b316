/*
 * Registers one shared TrackerConfigImpl with Trackers; tracking stays off after init until enable
 * is called in the second SDK phase.
 */
package app.sdk.tracker;

import android.content.Context;

import com.quavatro.ingkee.tracker.Trackers;

public class TrackerInitializer {

    private static final TrackerConfigImpl trackerConfig = new TrackerConfigImpl();

    public static void init(final Context context) {
        // Disabled before init so the tracker starts off, and enable() switches it on later.
        Trackers.getInstance().setEnable(false);
        Trackers.getInstance().init(context, trackerConfig);
    }


    public static void enable() {
        Trackers.getInstance().setEnable(true);
    }
}
