package obmemex.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the app's resources by name.
 */
public class ResourceReader {

    /**
     * The string resource of that name, or null when the app has none.
     */
    public static String getStringResource(Context context, String name) {
        Resources res = context.getResources();
        // 0 means no resource of that name and type.
        int id = res.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : res.getString(id);
    }

    /**
     * The string, bool, integer or array resource of that name, tried in this order; null when
     * the app has none of them.
     */
    public static Object getResourceValue(Context context, String name) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // The order decides ties: a name defined as both a string and a bool comes back as the
        // string. A missing string falls through to the next type.
        int id = res.getIdentifier(name, "string", pkg);
        if (id != 0) {
            return res.getString(id);
        }
        id = res.getIdentifier(name, "bool", pkg);
        if (id != 0) {
            return res.getBoolean(id);
        }
        id = res.getIdentifier(name, "integer", pkg);
        if (id != 0) {
            return res.getInteger(id);
        }
        id = res.getIdentifier(name, "array", pkg);
        if (id != 0) {
            return res.getStringArray(id);
        }
        return null;
    }
}
