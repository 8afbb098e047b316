/*
 * Owns one pausable poller shared with ServiceInfoManager. init hands the poller over paused, and
 * enableUpload later starts it running.
 */
package app.sdk.stats;

import android.content.Context;

import app.serviceinfo.ServiceInfoManager;
import app.serviceinfo.poll.Poller;
import obmemex.ObmeMexManager;

public class StatsInitializer {
    private static final Poller.PausablePoller statsPoller = new Poller.PausablePoller();

    public static void init(final Context context) {
        // Paused before handing it over, so no polling happens until enableUpload.
        statsPoller.setRunning(false);

        // Reads the environment that ObmeMexManager.initEnvironment must already have set.
        final String environment = ObmeMexManager.getEnvironmentValue();
        ServiceInfoManager.getInstance().init(context, environment, statsPoller);
    }

    public static void enableUpload() {
        statsPoller.setRunning(true);
    }
}
