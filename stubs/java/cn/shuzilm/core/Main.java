/*
 * Stand-in for the shuzilm device-id SDK's cn.shuzilm.core.Main (vendor SDK with a native core
 * and its own id server, not served by any public Maven repository). Only the members the SDK
 * calls. It asks no server: each id is computed on the device from ANDROID_ID, the package name
 * and the kind of id, so it is the same on every call and every start, and never empty or all
 * zeros. Before init every answer is empty.
 */
package cn.shuzilm.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Main {
    private static volatile String apiKey;

    public static void init(Context context, String key) {
        apiKey = key;
    }

    /**
     * 0 when taken, -1 for an empty key or value.
     */
    public static int setConfig(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return -1;
        }
        return 0;
    }

    /**
     * Answers the device id (smid) on the calling thread.
     */
    public static void getQueryID(Context context, String channel, String message, int option, Listener listener) {
        listener.handler(localId(context, "query"));
    }

    /**
     * Answers the anonymous device id (oaid) on the calling thread.
     */
    public static void getOpenAnmsID(Context context, Listener listener) {
        listener.handler(localId(context, "open"));
    }

    private static String localId(Context context, String kind) {
        if (TextUtils.isEmpty(apiKey)) {
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + ":" + context.getPackageName() + ":" + kind;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
