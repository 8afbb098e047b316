/*
 * Persists the link session integer in its own SharedPreferences file and returns 0 when nothing
 * is stored. setSession ignores 0 and skips the write when the stored value already matches.
 * clearSession wipes the whole file.
 */
package app.conn.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.conn.core.ConnConfigStore;

public class SessionStore {
    /**
     * Created when the class first loads, from ConnConfigStore's context, with key "session" and
     * default 0.
     */
    public static final SessionPref sessionPref = new SessionPref(ConnConfigStore.getContext(), "session", 0);

    public static void setSession(final int newValue) {
        if (newValue == 0) {
            return;
        }
        if (sessionPref.load() != newValue) {
            sessionPref.save(newValue);
        }
    }

    public static int getSession() {
        return sessionPref.load();
    }

    public static void clearSession() {
        sessionPref.clear();
    }

    public static class SessionPref {
        private final SharedPreferences prefs;
        private final String key;
        private final int defaultValue;


        public SessionPref(final Context context, final String key, final int defaultValue) {
            this.prefs = context.getSharedPreferences("Connection_Session", Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
        }


        public void save(final int newValue) {
            prefs.edit().putInt(key, newValue).apply();
        }

        public int load() {
            return prefs.getInt(key, defaultValue);
        }


        /**
         * Uses commit, not apply, so the file is emptied before clear returns. It removes every
         * key in "Connection_Session", not only this one.
         */
        @SuppressLint("ApplySharedPref")
        public void clear() {
            prefs.edit().clear().commit();
        }
    }

}
