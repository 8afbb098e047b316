/*
 * Supplies one lazily created private SharedPreferences file, obtained through the current
 * Application, and wraps string entries of any SharedPreferences in StringStore objects. A
 * StringStore reads with a default and writes only on change; callers either pass their own
 * preferences to open or use the shared memoized ones.
 */
package app.prefs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavatro.ingkee.base.utils.guava.Suppliers;
import com.quavatro.ingkee.base.utils.guava.Supplier;

public class PreferenceStore {

    /**
     * Memoized, so the Application lookup and getSharedPreferences run on the first get() only,
     * and later calls return the same instance.
     */
    public static final Supplier<SharedPreferences> preferencesSupplier =
            Suppliers.memoize(new Supplier<SharedPreferences>() {
                private static final String name = "PreferenceStore";

                @Override
                public SharedPreferences get() {
                    return getApplication().getSharedPreferences
                            (name, Context.MODE_PRIVATE);
                }
            });

    /**
     * Reads the process Application reflectively from ActivityThread.currentApplication; if the
     * reflection throws, the stack trace is printed and null is returned.
     */
    private static Application getApplication() {
        Application application = null;
        try {
            application = (Application)
                    Class.forName("android.app.ActivityThread").
                            getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return application;
    }

    public static StringStore open(SharedPreferences preferences, String key, String defValue) {
        return new StringStore(preferences, key, defValue);
    }

    public static StringStore open(String key, String defValue) {
        return new StringStore(preferencesSupplier.get(), key, defValue);
    }

    public static class StringStore {

        final SharedPreferences preferences;
        final String key;
        final String defaultValue;

        public StringStore(SharedPreferences preferences, String key, String defaultValue) {
            this.preferences = preferences;
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * Skips the edit when the value equals what get() returns, default included: with the key
         * absent and default "{}", set("{}") writes nothing. apply() updates memory at once and
         * persists asynchronously.
         */
        public void set(String value) {
            if (TextUtils.equals(value, get())) {
                return;
            }
            preferences.edit().putString(key, value).apply();
        }

        public String get() {
            return preferences.getString(key, defaultValue);
        }

        @Override
        public String toString() {
            return "StringStore{" +
                    "defaultValue='" + defaultValue + '\'' +
                    ", pref=" + preferences +
                    ", key='" + key + '\'' +
                    '}';
        }
    }
}
