package com.quavatro.ingkee.atom.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaDataReader {

    /**
     * The value as text (a numeric value such as ik_version comes back as its digits), or null
     * when the key is absent or the package can't be read.
     */
    public static String read(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            // metaData.get returns an Object, so String.valueOf gives a numeric value as its
            // digits, e.g. 3 becomes "3".
            return String.valueOf(metaData.get(key));
        } catch (Exception e) {
            return null;
        }
    }
}
