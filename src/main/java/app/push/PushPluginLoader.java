/*
 * Discovers VendorPushPlugin implementations through ServiceLoader once, when the lazily created
 * singleton is first requested, and keeps them in a list.
 */
package app.push;

import com.wellara.luban.comm.protocol.VendorPushPlugin;

import app.push.log.PushLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PushPluginLoader {
    /**
     * volatile together with the double check in getInstance, so only one instance is built and
     * other threads see it fully constructed.
     */
    private static volatile PushPluginLoader instance;
    private final List<VendorPushPlugin> plugins = new ArrayList<>();

    private PushPluginLoader() {
        loadPlugins();
    }

    public static PushPluginLoader getInstance() {
        if (instance == null) {
            synchronized (PushPluginLoader.class) {
                if (instance == null) {
                    instance = new PushPluginLoader();
                }
            }
        }
        return instance;
    }

    private void loadPlugins() {
        // Cleared first so the list holds only what this scan finds.
        plugins.clear();
        ServiceLoader<VendorPushPlugin> loader = ServiceLoader.load(VendorPushPlugin.class);
        for (VendorPushPlugin plugin : loader) {
            PushLog.logInfo("LubanComm-PushPlugin", String.format("成功加载推送扩展插件：%s", plugin.name()));
            plugins.add(plugin);
        }
    }

    public List<VendorPushPlugin> getPlugins() {
        return plugins;
    }
}
