/*
 * Keeps a list of fallback HTTP URIs in a private SharedPreferences file and hands one out at
 * random. setUris persists the non-empty entries, pickUri reads them through an in-memory array
 * held by the nested store, and clearUris wipes both. The store is created once, in a static
 * field, from ConnConfigStore's context, so that context has to be available when this class is
 * first loaded.
 */
package app.backup.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.conn.core.ConnConfigStore;
import com.wellara.luban.comm.conn.core.util.ConnLogger;

import java.util.Arrays;
import java.util.Random;

/**
 * Http长连接备用域名
 */
public class HttpBackManager {

    private static final UriStore store = new UriStore(ConnConfigStore.getContext(), "httpBack", "single_backup_uri");

    private static final Random random = new Random();

    public static void setUris(String[] uris) {
        // A null or empty array is ignored, so URIs saved earlier stay in effect.
        if (uris == null || uris.length < 1) {
            return;
        }
        ConnLogger.debug("HttpBackManager", "HttpBackManager set -> " + Arrays.toString(uris));
        store.saveUris(uris);
    }

    public static String pickUri() {
        String[] uris = store.loadUris();
        if (uris == null || uris.length < 1) {
            return null;
        }
        // nextInt(length) yields an index from 0 to length-1, so with three stored URIs each is
        // picked with equal chance on every call.
        String uri = uris[random.nextInt(uris.length)];
        ConnLogger.debug("HttpBackManager", "HttpBackManager get -> " + uri);
        return uri;
    }

    /**
     * Clears the whole "httpBack" preferences file and the in-memory cache.
     */
    public static void clearUris() {
        store.clear();
    }

    /**
     * Persists the URI list as one comma-joined string under a single key and caches the split
     * array; every cache write happens inside synchronized(this).
     */
    private static class UriStore {

        private SharedPreferences preferences;
        private String key;
        /**
         * Null means the preferences have not been read yet, or they were cleared; volatile lets
         * the scheduler thread see updates made from other threads.
         */
        private volatile String[] uris;

        public UriStore(Context context, String fileName, String key) {
            this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            this.key = key;

        }

        /**
         * Example: ["a", "", "b"] becomes "a,b,". Later, split(",") drops the trailing empty
         * string and yields ["a", "b"]. If every entry is empty, nothing is written.
         */
        public void saveUris(String[] uris) {
            StringBuilder builder = new StringBuilder();
            for (String uri : uris) {
                if (!TextUtils.isEmpty(uri)) {
                    builder.append(uri).append(",");
                }
            }
            String uriStr = builder.toString();
            if (TextUtils.isEmpty(uriStr)) {
                return;
            }
            // When the joined string equals the stored one, the method returns without writing and
            // without touching the cache, which stays as it was.
            String currUris = preferences.getString(key, "");
            if (currUris.equals(uriStr)) {
                return;
            }
            // apply writes in the background, so the cache is set right after it; that way
            // loadUris returns the new list at once.
            preferences.edit().putString(key, uriStr).apply();
            // The cache holds the stored form, empty entries dropped.
            synchronized (this) {
                this.uris = uriStr.split(",");
            }
        }

        public String[] loadUris() {
            synchronized (this) {
                if (uris != null) {
                    return uris;
                }
            }
            // On a cache miss the list is read from preferences. Nothing stored or an empty value
            // gives null and leaves the cache null, so the next call reads again.
            String savedUrisStr = preferences.getString(key, null);
            if (TextUtils.isEmpty(savedUrisStr)) {
                return null;
            }
            String[] uris = savedUrisStr.split(",");
            synchronized (this) {
                this.uris = uris;
            }
            return uris;
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // commit writes synchronously and removes every key in the file, not only this store's
            // key.
            preferences.edit().clear().commit();
            synchronized (this) {
                this.uris = null;
            }
        }

    }

}
