/*
 * Persists the connection timeouts as integers in a single SharedPreferences file. Each timeout is
 * an IntPref with its own key and default, and all of them share one 1..100 range check.
 * applyTimeouts writes only positive values that differ from what load returns. save then drops
 * values outside the range, and load gives the default for any stored value outside it.
 * ConnectionClient's constructor reads five of these when it builds its config.
 */
package app.conn.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.conn.core.ConnConfigStore;

import com.annimon.stream.function.Predicate;

public class TimeoutStore {
    /**
     * Accepts 1 through 100 inclusive; 0, negative values and anything from 101 up fail.
     */
    private static final Predicate<Integer> positiveRange = new Predicate<Integer>() {
        @Override
        public boolean test(Integer integer) {
            return integer > 0 && integer <= 100;
        }
    };
    public static final IntPref connectTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "connect", 10, positiveRange);
    public static final IntPref handshakeTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "handshake", 10, positiveRange);
    public static final IntPref loginTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "login", 10, positiveRange);
    public static final IntPref heartbeatIntervalPref = new IntPref(
            ConnConfigStore.getContext(), "heartbeat-interval", 10, positiveRange);
    public static final IntPref subscribeTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "subscribe", 10, positiveRange);
    /**
     * The two backup timeouts default to 5 and 100. Unlike the other five, ConnectionClient's
     * constructor does not read them.
     */
    public static final IntPref backupConnectTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "http_back_conn_timeout", 5, positiveRange);
    public static final IntPref backupReadTimeoutPref = new IntPref(
            ConnConfigStore.getContext(), "http_back_read_timeout", 100, positiveRange);

    public static void applyTimeouts(final int heartbeatInterval,
                              final int connectTimeout,
                              final int handshakeTimeout,
                              final int loginTimeout,
                              final int subscribeTimeout,
                              final int backupConnectTimeout,
                              final int backupReadTimeout) {
        // For example, connectTimeout 150 passes this pre-check (positive and different from the
        // stored 10), but save rejects it, so 10 stays stored.
        if (heartbeatInterval > 0 && heartbeatIntervalPref.load() != heartbeatInterval) {
            heartbeatIntervalPref.save(heartbeatInterval);
        }
        if (connectTimeout > 0 && connectTimeoutPref.load() != connectTimeout) {
            connectTimeoutPref.save(connectTimeout);
        }
        if (handshakeTimeout > 0 && handshakeTimeoutPref.load() != handshakeTimeout) {
            handshakeTimeoutPref.save(handshakeTimeout);
        }
        if (loginTimeout > 0 && loginTimeoutPref.load() != loginTimeout) {
            loginTimeoutPref.save(loginTimeout);
        }
        if (subscribeTimeout > 0 && subscribeTimeoutPref.load() != subscribeTimeout) {
            subscribeTimeoutPref.save(subscribeTimeout);
        }
        if (backupConnectTimeout > 0 && backupConnectTimeoutPref.load() != backupConnectTimeout) {
            backupConnectTimeoutPref.save(backupConnectTimeout);
        }
        if (backupReadTimeout > 0 && backupReadTimeoutPref.load() != backupReadTimeout) {
            backupReadTimeoutPref.save(backupReadTimeout);
        }
    }

    /**
     * Every IntPref uses the "Connection_Time" file, so clearing through connectTimeoutPref
     * removes all seven stored timeouts, and each load then falls back to its default.
     */
    public static void resetConfig() {
        connectTimeoutPref.clear();
    }

    public static class IntPref {
        private final SharedPreferences prefs;
        private final String key;
        private final Predicate<Integer> validator;
        private final int defaultValue;


        public IntPref(final Context context, final String key, final int defaultValue, final Predicate<Integer> validator) {
            this.prefs = context.getSharedPreferences("Connection_Time", Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }


        /**
         * Out-of-range values are dropped without any error, leaving the earlier stored value in
         * place.
         */
        public void save(final int newValue) {
            if (!validator.test(newValue)) {
                return;
            }

            prefs.edit().putInt(key, newValue).apply();
        }

        /**
         * A stored value that fails the validator is replaced by the default. For example, a
         * stored 0 loads as 10 for the connect key.
         */
        public int load() {
            int val = prefs.getInt(key, defaultValue);
            if (!validator.test(val)) {
                return defaultValue;
            }

            return val;
        }

        /**
         * Synchronous commit that empties the whole shared file, not only this key.
         */
        @SuppressLint("ApplySharedPref")
        public void clear() {
            prefs.edit().clear().commit();
        }
    }
}
