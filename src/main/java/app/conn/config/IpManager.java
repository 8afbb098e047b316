/*
 * Persists the server host list in SharedPreferences and serves it back through an in-memory
 * cache. updateHosts writes through HostStore only for a non-empty list, getHosts returns the
 * cache or parses the stored string, and clearHosts wipes both the file and the cache. Each host
 * is stored as its text form followed by ';', and is parsed back by splitting that entry on ':'.
 */
package app.conn.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnLogger;

import app.conn.core.ConnConfigStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IpManager {


    /**
     * Built when the class first loads, from ConnConfigStore's context. It uses preferences file
     * "connection" with key "Connection".
     */
    private static final HostStore hostStore = new HostStore(ConnConfigStore.getContext(),"Connection");

    public static void updateHosts(final List<HostPort> hosts) {
        if (null == hosts || hosts.size() < 1) {
            return;
        }
        ConnLogger.info("IpManager", "更新 host: " + hosts.toString());
        hostStore.saveHosts(hosts);
    }

    public static void clearHosts() {
        hostStore.clear();
    }

    public static List<HostPort> getHosts() {
        final List<HostPort> hosts = hostStore.loadHosts();

        if (null == hosts || hosts.size() < 1) {
            // The warning is only logged; null or empty is still returned, and ConnectionClient's
            // ipSource then yields null.
            ConnLogger.warn("IpManager", "用户链接地址为空，重新请求地址");
        }

        return hosts;
    }

    public static class HostStore {
        private final SharedPreferences prefs;
        private String key;
        private List<HostPort> hosts;


        HostStore(Context context,String spName) {
            prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
            this.key = spName;
        }


        /**
         * Writes each HostPort's toString followed by ';'. If the result equals the stored string,
         * it returns early without touching the cache.
         */
        public void saveHosts(final List<HostPort> hosts) {
            final StringBuilder builder = new StringBuilder();
            for (final Iterator<HostPort> iterator = hosts.iterator(); iterator.hasNext(); ) {
                builder.append(iterator.next().toString());
                builder.append(";");
            }

            String newString = builder.toString();
            String oldString = prefs.getString(key, "");
            if (oldString.equals(newString)) {
                return;
            }

            /*
            重新设置服务器地址
             */
            prefs.edit().putString(key, newString).apply();
            // The cache is set after the write is queued, under the same instance lock that
            // loadHosts and clear take.
            synchronized (this) {
                this.hosts = hosts;
            }
        }


        /**
         * Returns the cached list if there is one. Otherwise it parses the stored string, skipping
         * empty entries and any entry that does not split into exactly two parts on ':'. For
         * example, "a:80;b:81;" gives two hosts and "x;" gives none. A non-numeric port makes
         * Integer.parseInt throw NumberFormatException.
         */
        public List<HostPort> loadHosts() {
            synchronized (this) {
                if (null != hosts) {
                    return hosts;
                }
            }

            String oldString = prefs.getString(key, "");
            final String[] array = oldString.split(";");
            List<HostPort> newList = null;
            for (String string : array) {
                if (TextUtils.isEmpty(string)) {
                    continue;
                }
                String[] tmpArray = string.split(":");
                if (tmpArray.length == 2) {
                    if (null == newList) {
                        newList = new ArrayList();
                    }
                    final int port = Integer.parseInt(tmpArray[1]);
                    newList.add(new HostPort(tmpArray[0], port));
                }
            }

            synchronized (this) {
                // Only a non-empty result is cached. An empty store returns null and is read again
                // on every call.
                if (null != newList && newList.size() > 0) {
                    hosts = newList;
                }

                return newList;
            }
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // Clears the prefs file and the in-memory cache, so loadHosts finds no hosts.
            prefs.edit().clear().commit();
            synchronized (this) {
                hosts = null;
            }
        }
    }

}
