package obmemex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataReader {

    /**
     * The application's manifest meta-data; an empty Bundle when there is none or it can't be
     * read, never null.
     */
    public static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without GET_META_DATA this would always be null. With it, null means the manifest
            // declares none.
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ObmeMexLog.logError("MetaDataReader", e.toString());
        }
        // A new Bundle on every call.
        return new Bundle();
    }
}
