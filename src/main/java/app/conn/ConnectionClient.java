/*
 * Wraps a lazily created ConnManager and checks the session state before each operation. start,
 * stop and close drive the connection's life cycle. sendMessage, subscribe, unsubscribe and
 * refreshAtomInfo go ahead only when the session state is at least 6 and the manager reports the
 * link alive; otherwise they fail with 1004, or, for refreshAtomInfo, log an error. The private
 * constructor, called by Builder.build, assembles a ConnConfig from the stored timeouts, session
 * and hosts and registers it in ConnConfigStore, where getManager later reads it. applyConfig and
 * releaseResources update or wipe the stores that feed that config.
 */
package app.conn;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.rsa.RsaKeyStore;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.unsigned.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.Logger;

import app.conn.config.TimeoutStore;
import app.conn.config.ConnConfigUpdate;
import app.conn.config.IpManager;
import app.conn.config.PipelineFactory;
import app.conn.config.SessionStore;
import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.subscribe.Subscriber;
import app.backup.http.HttpBackManager;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;
import app.conn.manager.Connection;
import app.conn.manager.SessionFactory;
import app.conn.send.MessageSender;
import app.conn.send.SendRequest;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionClient {
    private Context appContext;
    /**
     * Round-robin cursor for ipSource. It is incremented before each pick, so with several hosts
     * the first address taken is the one at index 1.
     */
    private AtomicInteger hostIndex = new AtomicInteger(0);
    /**
     * Subscriptions keyed by subscription id. subscribe adds to it, unsubscribe removes from it,
     * clearState empties it, and start hands the whole map to the manager.
     */
    private final Map<String, Subscriber> subscriptions = new ConcurrentHashMap<>();
    /**
     * Link session, read from SessionStore at construction and replaced by applyConfig.
     */
    private UInt32 linkSession = null;

    /**
     * Created on the first accepted sendMessage and reused after that. clearState drops it, so the
     * next send builds a sender against the current manager.
     */
    private MessageSender pendingSend;
    private ConnManager manager;

    /**
     * Called by both stop and close. It drops only local state and leaves the manager as it is.
     */
    private void clearState() {
        pendingSend = null;
        subscriptions.clear();
    }

    /**
     * Built lazily from the registered config's session factory and connector list, so the
     * constructor must have stored that config first. close nulls the field, and the next call
     * builds a new manager.
     */
    public ConnManager getManager() {
        if (manager == null) {
            manager = new ConnManager(
                    ConnConfigStore.getRequiredConfig().getSessionFactory(),
                    ConnConfigStore.getRequiredConfig().getConnectorList()
            );
        }
        return manager;
    }

    public Connection getSession() {
        return getManager().getSession();
    }

    public Map<String, Subscriber> getSubscriptions() {
        return this.subscriptions;
    }

    public UInt64 getUser() {
        return getManager().getUser();
    }

    /**
     * 判断服务是否正常
     */
    public boolean isConnected() {
        if (getSession() == null) {
            return false;
        }
        return getManager().isAlive();
    }

    public void disconnect() {
        getManager().disconnect();
    }

    public void refreshAtomInfo() {
        if (getSession() == null || getSession().getState() < 2) {
            ConnLogger.error("InKeConnClient", "refreshAtomInfo 连接未建立", new InkeConnException("连接未建立"));
            return;
        }
        // Requests go ahead only when the state is at least 6 and the link is alive; no
        // session or a state below 2 is reported as not connected.
        if (getSession().getState() >= 6 && getManager().isAlive()) {
            getManager().refreshAtomInfo();
            return;
        }
        // Reached when a session exists with state 2 to 5, or with state 6 or more but the link
        // not alive.
        ConnLogger.error("InKeConnClient", "refreshAtomInfo 发送消息失败-未登录", new InkeConnException("发送消息失败-未登录"));
    }

    /**
     * Local state is cleared before the manager is destroyed. The field is then nulled, so any
     * later call builds a fresh manager from ConnConfigStore.
     */
    public void close() {
        clearState();
        getManager().destroy();
        manager = null;
    }

    public InkeProtocol buildPacket(UInt16 cmd) {
        return getManager().buildPacket(cmd);
    }

    public void unregisterConnStateObserver(ConnStateCallback appObserver) {
        if (getSession() == null) {
            return;
        }
        getSession().removeListener(appObserver);
    }

    /**
     * Needs only session.isConnected(), not the state-6 check used by sendMessage. The wrapper
     * logs each outcome and passes it on unchanged to the caller's callback.
     */
    public void syncHistoryMessages(String request, final RequestCallback callback) {
        Connection session = getManager().getSession();
        if (session != null && session.isConnected()) {
            getManager().sendLiveRequest(request, new RequestCallback() {
                @Override
                public void onFail(int code, Throwable error, JSONObject ext) {
                    ConnLogger.error("InKeConnClient", "syncHistoryMsg send failed:" + ext, error);
                    callback.onFail(code, error, ext);
                }

                @Override
                public void onSuccess(JSONObject body) {
                    ConnLogger.info("InKeConnClient", "syncHistoryMsg send success:" + body);
                    callback.onSuccess(body);
                }
            });
            return;
        }
        // A missing or disconnected session fails at once with 1004 and a null ext.
        callback.onFail(1004, new InkeConnException("连接不可用"), null);
    }


    public String sendJsonArray(JSONArray jsonArray) {
        return getManager().wrapBusArray(jsonArray);
    }

    public HostPort getConnectionInfo() {
        return getSession().getAddress();
    }

    /**
     * A null response is ignored. Timeouts that are 0 or outside 1..100 are skipped inside
     * TimeoutStore, and a linkSession of 0 is not persisted.
     */
    public void applyConfig(ConnConfigUpdate response) {
        if (response == null) {
            return;
        }

        // IpManager ignores a null or empty list, so a response without hosts keeps the hosts
        // already stored.
        IpManager.updateHosts(response.hosts);

        // The link session is stored in this field and also pushed into the live config, so
        // connections made later use the new value.
        linkSession = UInt32.of(response.linkSession);

        ConnConfigStore.getRequiredConfig().linkSession = linkSession;

        // The backup URIs and timeouts only go to storage here. The config already in
        // ConnConfigStore keeps the timeouts the constructor read; only linkSession is pushed into
        // it above.
        HttpBackManager.setUris(response.singleBackupUri);
        TimeoutStore.applyTimeouts(
                response.heartbeatInterval,
                response.connectTimeout,
                response.handshakeTimeout,
                response.loginTimeout,
                response.subscribeTimeout,
                response.backupConnectTimeout,
                response.backupReadTimeout);

        // Persisted last, so a client constructed later reads this session back from SessionStore.
        SessionStore.setSession(response.linkSession);
    }

    /**
     * Wipes the persisted hosts, backup URIs, timeouts and session, but leaves the live config and
     * the manager as they are.
     */
    public void releaseResources() {
        IpManager.clearHosts();
        HttpBackManager.clearUris();

        TimeoutStore.resetConfig();

        SessionStore.clearSession();
    }

    /**
     * 开启连接，已开启或正在开启时直接回调失败
     */
    public void start(UInt64 user, RequestCallback callback) {
        // A null callback is replaced by RequestCallback.EMPTY, so the code below needs no null
        // checks.
        if (callback == null) {
            callback = RequestCallback.EMPTY;
        }
        // Fails with 2001 when a session exists and the manager reports it alive. In that case the
        // manager's start is not called again.
        if (isConnected()) {
            callback.onFail(2001, new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        getManager().start(user, callback, getSubscriptions());
    }

    /**
     * Logout is requested first, and then the sender and subscriptions are dropped at once without
     * waiting for the logout result. Unlike close, the manager is kept for reuse.
     */
    public void stop(RequestCallback callback) {
        RequestCallback nonNullCallback = callback == null ? RequestCallback.EMPTY : callback;
        getManager().logout(nonNullCallback);
        clearState();
    }

    /**
     * 发送消息，须在登录之后调用
     *
     * @param request 发送请求
     */
    public void sendMessage(SendRequest request) {
        // The session is checked before the body, so with no session even an empty body reports
        // 1004 rather than 1003.
        if (getSession() == null) {
            request.callback.onResponse(1004, "connect is not alive", null);
            return;
        }
        // Same readiness rule as refreshAtomInfo: the state must be at least 6 and the
        // link alive, otherwise the callback gets 1004.
        if (getSession().getState() >= 6 && getManager().isAlive()) {
            if (request.body == null) {
                request.callback.onResponse(1003, "发送数据为空", null);
                return;
            }
            // One sender is shared by all messages until stop or close clears it.
            if (pendingSend == null) {
                pendingSend = new MessageSender(getManager());
            }
            pendingSend.send(request);
        } else {
            request.callback.onResponse(1004, "发送消息失败-未登录", null);
        }
    }

    /**
     * 注册连接状态回调
     */
    public void registerConnStateObserver(ConnStateCallback connObserver) {
        if (getSession() == null) {
            ConnLogger.debug("InKeConnClient", "registerConnStateObserver getConnection() is null");
            return;
        }
        getSession().addListener(connObserver);
    }

    /**
     * Skips the state and liveness checks the other methods make, and sends straight on the
     * current session.
     */
    public Future<Void> sendRequest(final InkeProtocol request, final RequestCallback callback){
        return getSession().send(request,callback);
    }

    /**
     * 订阅，须在登录之后调用
     *
     * @param liveID   订阅id
     * @param callback 结果回调
     */
    public boolean subscribe(final String liveID, RequestCallback callback) {
        if (callback == null) {
            callback = RequestCallback.EMPTY;
        }

        if (getSession() != null && getSession().getState() >= 6 && getManager().isAlive()) {
            // The id is checked only after readiness, so an empty id on a dead link reports 1004,
            // not 3001.
            if (TextUtils.isEmpty(liveID)) {
                callback.onFail(3001, new InkeConnException("订阅id为空"), null);
                return false;
            }

            // A second subscribe for the same id fails with 3001 and sends nothing.
            Subscriber subscriber = subscriptions.get(liveID);
            if (subscriber != null) {
                ConnLogger.info("InKeConnClient", "订阅ID已注册:" + liveID);
                callback.onFail(3001, new InkeConnException("订阅ID已注册:" + liveID), null);
                return false;
            }

            // The subscriber is put in the map after subscribe(callback) returns, whatever the
            // later outcome of that request.
            subscriber = new Subscriber(getManager(), liveID);
            subscriber.subscribe(callback);

            subscriptions.put(liveID, subscriber);

            return true;
        } else {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
    }

    /**
     * 反订阅.
     *
     * @param liveID   订阅id
     * @param callback 结果回调
     */
    public boolean unsubscribe(String liveID, RequestCallback callback) {
        if (callback == null) {
            callback = RequestCallback.EMPTY;
        }

        if (getSession() != null && getSession().getState() >= 6 && getManager().isAlive()) {
            // An empty id fails with 3003, while an id that was never registered fails below with
            // 3001.
            if (TextUtils.isEmpty(liveID)) {
                callback.onFail(3003, new InkeConnException("反订阅id为空"), null);
                return false;
            }

            // The entry is removed before the unsubscribe request is made, so it is gone from the
            // map whatever that request's outcome.
            Subscriber subscriber = subscriptions.remove(liveID);

            if (subscriber == null) {
                ConnLogger.info("InKeConnClient", "订阅ID还没有注册:" + liveID);
                callback.onFail(3001, new InkeConnException("订阅ID还没有注册:" + liveID), null);
                return false;
            }

            subscriber.unsubscribe(callback);

            return true;
        } else {
            callback.onFail(1004, new InkeConnException("发送消息失败-未登录"), null);
            return false;
        }
    }

    /**
     * Collects the context, logger, callbacks, atom-param supplier and transport flag. build fills
     * in the defaults and passes the builder to the private constructor.
     */
    public static class Builder {
        private Context appContext;
        private SessionFactory sessionFactory;
        private Logger logger;
        private boolean debug = false;
        /**
         * The default supplier throws IllegalStateException when asked, so a real supplier must be
         * set if atom params are ever requested.
         */
        private Supplier<JSONObject> defaultParams = new Supplier<JSONObject>() {
            @Override
            public JSONObject get() {
                throw new IllegalStateException("配置原子参数~，需要自行实现");
            }
        };
        private boolean useWebSocket = false;
        /**
         * Stays null until the first callback is added. PipelineFactory accepts a null list and
         * then attaches only its stats listener.
         */
        private List<ConnStateCallback> connStateCallbacks = null;

        public Builder(Context srcContext) {
            this.appContext = srcContext;
        }

        public Builder addConnStateCallback(ConnStateCallback appObserver) {
            if (null == connStateCallbacks) {
                connStateCallbacks = new CopyOnWriteArrayList<>();
            }
            connStateCallbacks.add(appObserver);
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setDefaultParams(Supplier<JSONObject> provider) {
            this.defaultParams = provider;
            return this;
        }

        public Builder setUseWebSocket(boolean useWebSocket) {
            this.useWebSocket = useWebSocket;
            return this;
        }

        public ConnectionClient build() {
            if (logger == null) {
                logger = new Logger.LogcatLogger();
            }
            if (sessionFactory == null) {
                // When no factory is set, a PipelineFactory is built: useWebSocket true picks
                // ParallelConnectStrategy, false picks SimpleConnectStrategy.
                sessionFactory = new PipelineFactory(useWebSocket);
            }
            return new ConnectionClient(this);
        }
    }

    private ConnectionClient(Builder builder) {
        this.appContext = builder.appContext;
        // Runs before the TimeoutStore and SessionStore reads below. Those classes build their
        // static preference fields from ConnConfigStore.getContext() on first use.
        ConnConfigStore.getInstance().setContext(builder.appContext);
        final ConnConfig config = new ConnConfig();
        config.sessionFactory = builder.sessionFactory;
        config.connectorList = builder.connStateCallbacks;
        config.rsaManager = new RsaKeyStore(appContext);

        // Stored values are multiplied by 1000. With nothing stored, load returns 10, which gives
        // 10000.
        config.connectTimeout = TimeoutStore.connectTimeoutPref.load() * 1000;
        // heartbeatInterval takes the stored value as is, in seconds, with no conversion to
        // milliseconds.
        config.heartbeatInterval = TimeoutStore.heartbeatIntervalPref.load();
        config.handshakeTimeout = TimeoutStore.handshakeTimeoutPref.load() * 1000;
        config.loginTimeout = TimeoutStore.loginTimeoutPref.load() * 1000;
        config.subscribeTimeout = TimeoutStore.subscribeTimeoutPref.load() * 1000;
        config.readTimeout = 120;
        // 按轮询顺序依次取下一个地址
        config.ipSource = new Supplier<HostPort>() {
            @Override
            public HostPort get() {
                List<HostPort> hosts = IpManager.getHosts();
                // A missing or empty host list makes the supplier return null, so no address is
                // offered.
                if (null == hosts || hosts.size() < 1) {
                    return null;
                }
                // With three hosts, the cursor runs 1, 2, 3, 4, so the picks are indices 1, 2, 0,
                // 1.
                return hosts.get(hostIndex.incrementAndGet() % hosts.size());
            }
        };
        config.atomInfo = builder.defaultParams;
        config.logger = builder.logger;
        config.debug = builder.debug;
        // Restores the persisted session. SessionStore returns 0 when nothing was ever stored.
        linkSession = UInt32.of(SessionStore.getSession());
        config.linkSession = linkSession;

        // Must run before getManager, because its lazy creation reads this config.
        ConnConfigStore.getInstance().setConfig(config);
    }
}
