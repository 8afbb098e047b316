/*
 * Process-wide entry point that holds the application context, the active config URL and the
 * session that serves lookups. init validates the config URL, stores the context once and applies
 * the config. Applying it creates a session that loads the cached map and starts polling, and
 * getUrlByKey then delegates to that session. The debug flag here decides whether failed checks
 * throw.
 */
package app.serviceinfo;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;

import app.serviceinfo.poll.Poller;

/**
 * 配置文件管理工具
 *
 * ServiceInfoManager 用来做以下工作:
 * <ul>
 * <li>a. 管理ServiceInfo的会话，应用新的配置；
 * <li>b. 提供给外部数据，比如当前的k-v key-url映射。
 * </ul>
 *
 */
public class ServiceInfoManager {

    private Context context;
    // 为true时检查失败会抛出异常，否则只记录日志
    private boolean debugMode;
    // 当前的配置
    private String configUrl;
    // ServiceInfo会话的对象
    private ServiceInfoSession session;

    private static final ServiceInfoManager INSTANCE = new ServiceInfoManager();

    private ServiceInfoManager() {
    }

    public static ServiceInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化操作
     *
     * @param appContext context
     * @param configUrl  config url
     */
    public void init(Context appContext, String configUrl, Poller observer) {

        // An invalid URL leaves all state untouched, so init can be called again later.
        if (!ServiceInfoUtils.isValidConfigUrl(configUrl)) {
            Preconditions.checkPreconditionValue(false, "Config is invalid!");
            return;
        }

        // A later init is ignored even with a different URL; only applyConfig switches configs.
        if (this.context != null && session != null) {
            IKLog.w("ServiceInfo",
                    "You init service info manager many times, but we just work for the first one.");
            return;
        }

        Preconditions.checkPreconditionValue(appContext instanceof Application,
                "appContext must be subclass of application, You can get valid context by using context.getApplicationContext()");

        // The context is stored before the session is created because building the HTTP client
        // reads it.
        this.context = appContext;
        applyConfig(configUrl, observer);
        IKLog.i("ServiceInfo", "Service info manager initialized.");
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * apply a new config
     *
     * @param configUrl new config url
     */
    void applyConfig(String configUrl, Poller newObserver) {
        Preconditions.checkPreconditionValue(ServiceInfoUtils.isValidConfigUrl(configUrl),
                "find a config exception, check your config and config's content!");
        // The same URL as the current one is a no-op. A different URL stops the old session's
        // poller before a new session replaces it, so only one session polls.
        if (session == null) {
            session = ServiceInfoSession.create(configUrl, newObserver);
            this.configUrl = configUrl;
        } else if (!ServiceInfoUtils.isSameUrl(configUrl, this.configUrl)) {
            session.cancelPending();
            session = ServiceInfoSession.create(configUrl, newObserver);
            this.configUrl = configUrl;
        }

        Preconditions.checkPostconditionValue(session != null, "Can't apply config.");
    }

    public Context getContext() {
        Preconditions.checkPreconditionValue(context != null,
                "Need to initialize service info manager first.");
        return this.context;
    }

    public String getUrlByKey(String key) {
        Preconditions.checkPreconditionValue(context != null,
                "Need to initialize service info manager first.");
        Preconditions.checkPreconditionValue(!TextUtils.isEmpty(key), "key is empty!");
        // Without a session, the lookup returns an empty string.
        return session != null ? session.resolveUrl(key) : "";
    }
}
