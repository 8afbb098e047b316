package obmemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Tells an upgrade install from a first install. The last seen update time is kept in its own
 * preferences file, apart from obmemex_config, which the environment reset clears.
 */
public class InstallHistoryChecker {

    /**
     * Flags 0: only the install and update times are read.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * True when the app has been updated over an earlier install.
     */
    public static boolean hasChangedSinceInstall(Context context) {
        try {
            PackageInfo info = packageInfo(context);
            // Equal times mean no update since the first install. A missing package counts as not
            // updated.
            return info.lastUpdateTime != info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True on the first call after each update; records the update time it saw.
     */
    public static boolean isUpdatedSinceRecord(Context context) {
        try {
            long updateTime = packageInfo(context).lastUpdateTime;
            SharedPreferences sp = context.getSharedPreferences("obmemex_install", Context.MODE_PRIVATE);
            // -1 never equals a real update time, so the first call after a fresh install also
            // returns true.
            long recorded = sp.getLong("last_update_time", -1L);
            if (recorded == updateTime) {
                return false;
            }
            // commit writes to disk before returning, so the record survives a process kill right
            // after.
            sp.edit().putLong("last_update_time", updateTime).commit();
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
