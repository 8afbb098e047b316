package com.quavatro.ingkee.atom.device;

import android.content.Context;

/**
 * Optional settings of the atom module, read from the manifest meta-data.
 */
public class ConfigReader {

    public static String readValue(Context context, String key) {
        // Only delegates. Key names and the result for a missing key are left to MetaDataReader.
        return MetaDataReader.read(context, key);
    }
}
