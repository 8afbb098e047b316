/*
 * Process-wide holder of one connection config and an Android Context, reached through the eagerly
 * created singleton. setConfig must run before getRequiredConfig, which throws
 * IllegalStateException while no config is set, and getContext returns null until setContext is
 * called.
 */
package app.conn.core;

import android.content.Context;

/**
 * 配置管理类
 */
public class ConnConfigStore {
    private Context context;
    private static final ConnConfigStore INSTANCE = new ConnConfigStore();
    private ConnConfig config;

    private ConnConfigStore() {
    }

    public static ConnConfig getRequiredConfig() {
        ConnConfig connConfig = getInstance().config;
        if (connConfig == null) {
            throw new IllegalStateException("还没有对长链接进行配置");
        }
        return connConfig;
    }

    public static ConnConfigStore getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConfig(ConnConfig config) {
        this.config = config;
    }

    public static Context getContext() {
        return getInstance().context;
    }
}
