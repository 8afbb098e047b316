/*
 * Polls a remote config URL on a main-looper handler while the app is in the foreground and pushes
 * each usable response to the comm manager as a config update. The first init creates the handler,
 * registers a lifecycle listener and fetches at once; later inits restart polling after one
 * second. Every completion, success or failure, clears pending posts and schedules the next fetch
 * 30 seconds later, so one fetch stays queued at a time. The refreshing flag gates fetchConfig:
 * going to the background clears it so the chain ends, and coming to the foreground starts it
 * again.
 */
package app.conn.refresh;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.inf.utils.iklifecycle.AppLifecycleListener;
import com.inf.utils.iklifecycle.AppLifecycleManager;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.luban.comm.adapter.network.ConnConfigResponse;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.quavatro.ingkee.atom.AtomManager;

import app.conn.config.ConnConfigUpdate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * 刷新器，做定时任务
 */
public class ConfigRefresher {

    /**
     * 是否正在轮询长链接配置
     */
    private volatile boolean refreshing;
    private static final ConfigRefresher INSTANCE = new ConfigRefresher();
    /**
     * Receives each parsed update; replaced on every init call.
     */
    private LuBanCommManager luBanManager;
    /**
     * Main-looper handler created on the first init; while it is null fetchConfig sends nothing.
     */
    private Handler handler;

    private ConfigRefresher() {
    }

    /**
     * 获取长链接的配置信息，完成后 30 秒再次获取
     */
    private void fetchConfig(final String url) {
        // Both checks gate the chain: after onBackground clears the flag, the next scheduled run
        // returns here and schedules nothing more.
        if (refreshing && handler != null) {
            // 获取远程的配置信息
            BaseRequest baseRequest = new BaseRequest();
            baseRequest.reqUrl = buildConfigUrl(url);
            baseRequest.reqType = IKNetworkManager.REQ_TYPE.GET;
            IKNetworkManager.getInstance().getAsyncHttp(baseRequest, new BaseResponse(ConnConfigResponse.class), new IKNetworkManager.NetworkCallback<ConnConfigResponse>() {

                @Override
                public void onFailure(int status) {
                    // Clearing every pending post first keeps a single fetch queued; a failure
                    // retries after the same 30 s as a success.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(()->fetchConfig(url), 30000L);
                }

                @Override
                public void onSuccess(ConnConfigResponse responsePost) {
                    // Responses without any single_ips are ignored: nothing is refreshed, but
                    // polling still continues below.
                    if (responsePost != null && responsePost.single_ips != null && responsePost.single_ips.size() > 0) {
                        ConnConfigUpdate connConfig = new ConnConfigUpdate();
                        connConfig.connectTimeout = responsePost.connect_timeout;
                        connConfig.handshakeTimeout = responsePost.handshake_timeout;
                        connConfig.loginTimeout = responsePost.login_timeout;
                        connConfig.heartbeatInterval = responsePost.heartbeat_interval;
                        connConfig.subscribeTimeout = responsePost.subscribe_timeout;
                        connConfig.backupConnectTimeout = responsePost.backup_connect_timeout;
                        connConfig.backupReadTimeout = responsePost.backup_read_timeout;
                        connConfig.singleBackupUri = responsePost.single_backup_uri;
                        connConfig.linkSession = responsePost.link_session;
                        connConfig.hosts = new ArrayList();

                        ConnLogger.debug("RefreshExecutor","Host = " + responsePost.single_ips);
                        // Only whether a link session exists is logged, never its value.
                        ConnLogger.debug("RefreshExecutor","Session = " + (responsePost.link_session == 0 ? "empty" : "***"));

                        for (String endpoint : responsePost.single_ips) {
                            if (TextUtils.isEmpty(endpoint)) continue;
                            // E.g. "a:80" gives host a and port 80, while "a" or "a:b:c" do not
                            // split into two parts and are skipped.
                            String[] split = endpoint.split(":");
                            if (split.length == 2) {
                                HostPort hostPort = new HostPort(split[0], Integer.parseInt(split[1]));
                                connConfig.hosts.add(hostPort);
                            }
                        }
                        // The update is pushed even when no entry parsed, in which case its hosts
                        // list is empty.
                        luBanManager.refresh(connConfig);
                    }
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(()->fetchConfig(url), 30000L);
                }
            });
        }
    }


    /**
     * 拼接地址的请求参数
     */
    private String buildConfigUrl(String url) {
        // Each atom param becomes key=value with the value URL-encoded and the key left as is;
        // e.g. {a: "x y"} gives url?a=x+y.
        Map<String, String> map = AtomManager.getInstance().getAtomModel().getParams();
        StringBuilder builder = new StringBuilder(url);
        builder.append("?");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(encodeParam(entry.getValue()));
            builder.append("&");
        }
        // Drops the trailing '&', or the '?' itself when there are no params, so an empty map
        // returns the bare url.
        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    private String encodeParam(String text) {
        try {
            text = URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            ConnLogger.error("RefreshExecutor", "paramEncoder Error: " + text, null);
        }
        return text;
    }


    public static ConfigRefresher getInstance() {
        return INSTANCE;
    }

    public void init(Application application, final LuBanCommManager manager, final String url) {
        luBanManager = manager;
        // A repeated init reuses the handler and listener and restarts polling after 1 s;
        // foreground restarts still use the url captured by the first init.
        if (handler != null) {
            refreshing = true;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(()->fetchConfig(url), 1000L);
        } else {
            handler = new Handler(Looper.getMainLooper());
            // The lifecycle listener is registered only once, on the first init.
            AppLifecycleManager.getInstance().addListener(new AppLifecycleListener() {
                @Override
                public void onForeground() {
                    // Restarts only when polling has stopped, so returning to the foreground while
                    // it runs does not start a second chain.
                    if (!refreshing) {
                        refreshing = true;
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(()->fetchConfig(url), 1000L);
                    }
                }

                @Override
                public void onBackground() {
                    handler.removeCallbacks(null);
                    // Clearing the flag is what stops polling: a fetch already queued still runs
                    // but returns at once.
                    refreshing = false;
                }
            });
            // The first init fetches right away instead of waiting one second.
            refreshing = true;
            fetchConfig(url);
        }
    }
}
