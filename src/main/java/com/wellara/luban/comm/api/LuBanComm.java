/*
 * Process-wide singleton facade that apps call to connect, subscribe, send and receive push
 * messages. Connection work is delegated to one LuBanCommManager, and push registration to the
 * PushFacade singleton. init must run once before start, send, syncHistoryMsg, unsubscribe or
 * refreshConfigUrl; until then those calls log a warning and return, and send also fails the
 * request's callback. A non-null application field is the only marker of initialisation.
 * Registering listeners needs no init, because the manager's dispatchers exist from construction
 * and init wires them into the connection.
 */
package com.wellara.luban.comm.api;

import android.app.Application;
import android.app.NotificationManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import app.conn.refresh.ConfigRefresher;
import app.conn.send.SendRequest;
import app.push.PushFacade;
import app.push.PushListener;
import app.push.PushPluginLoader;
import app.serviceinfo.ServiceInfoManager;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.dispatch.MsgListener;
import com.wellara.luban.comm.conn.core.unsigned.UInt64;
import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import java.util.List;
import java.util.Map;

public class LuBanComm {

    private static final String TAG = "LuBanComm";
    private static final LuBanComm INSTANCE = new LuBanComm();
    /**
     * Created together with the facade, so listeners added before init are already held by the
     * manager's dispatchers when init registers them on the client.
     */
    private final LuBanCommManager mConnPushManager = new LuBanCommManager();
    /**
     * Set once by init and never cleared, not even by stop; null means not initialised.
     */
    private Application application;
    /**
     * Keys looked up in ServiceInfoManager during init to obtain the config and push registration
     * URLs.
     */
    private final static String CONN_CONFIG_URL_KEY = "CONNECT_CONFIG_REFRESH";
    private final static String PUSH_REGISTER_URL_KEY = "PUSH_REGISTER_URL";
    private final static String PUSH_REGISTER_DEVICE_URL_KEY = "PUSH_DEVICE_REGISTER_URL";


    public static LuBanComm getInstance() {
        return INSTANCE;
    }

    /**
     * 连接状态监听器
     *
     * @param connStateListener {@link IConnStateListener#onLogin(long)}
     */
    public void addConnStateListener(IConnStateListener connStateListener) {
        mConnPushManager.addConnStateListener(connStateListener);
    }

    /**
     * 注册接收某些类型的消息
     *
     * @param keyName key
     * @param values  type
     * @param l       监听器
     */
    public void addFilterMsgListener(String keyName, String values, MsgListener l) {
        // Stored in the manager's filtered dispatcher under this key/value pair; it must be
        // removed with removeFilterMsgListener, not removeMsgListener, because the two kinds of
        // listener live in different objects.
        mConnPushManager.addFilterMsgObserver(keyName, values, l);
    }

    /**
     * 注册监听
     */
    public void addMsgListener(MsgListener l) {
        // Goes to the unfiltered hub; remove it with removeMsgListener.
        mConnPushManager.addMsgObserver(l);
    }


    /**
     * 清除连接缓存
     */
    public void clearCache() {
        // Before init this only logs a warning in the manager.
        mConnPushManager.clearConnCache();
    }

    /**
     * 获取推送监听
     */
    public List<PushListener> getPushListeners() {
        // Returns PushFacade's own list as is.
        return PushFacade.getInstance().getListeners();
    }


    /**
     * 初始化
     */
    public void init(android.app.Application app, final LuBanCommConfig luBanConfig) {
        // A repeat init only logs and returns, so the first app and config stay in effect and any
        // later config is ignored.
        if (application != null) {
            IKLog.w(TAG, new InkeConnException("Connection has been initialized"));
            return;
        }
        // Because this is assigned before the steps below, a throw in one of them still leaves the
        // facade marked initialised, and a second init returns early.
        application = app;
        // Builds the ConnectionClient first, so the manager already has a client when it is handed
        // to ConfigRefresher and PushFacade below.
        mConnPushManager.init(app);
        // The URLs are read only here; the push config below returns these captured values.
        String connConfigUrl = ServiceInfoManager.getInstance().getUrlByKey(CONN_CONFIG_URL_KEY);
        String pushRegisterUrl = ServiceInfoManager.getInstance().getUrlByKey(PUSH_REGISTER_URL_KEY);
        String pushRegisterDeviceUrl = ServiceInfoManager.getInstance().getUrlByKey(PUSH_REGISTER_DEVICE_URL_KEY);
        // refreshConfigUrl repeats this same call with a caller-supplied URL.
        ConfigRefresher.getInstance().init(app, mConnPushManager, connConfigUrl);
        // App id, atom map and smid are read from AtomManager on every call, so they reflect the
        // current values rather than those at init.
        PushFacade.getInstance().init(app, mConnPushManager, new PushFacade.PushConfig() {
            @Override
            public String getAppId() {
                return AtomManager.getInstance().getAtomModel().getAppId();
            }

            @Override
            public Map<String, String> getAtomMap() {
                return AtomManager.getInstance().getAtomModel().getAtomMap();
            }

            @Override
            public String getRegisterUrl() {
                return pushRegisterUrl;
            }

            public String getDeviceRegisterUrl() {
                return pushRegisterDeviceUrl;
            }

            @Override
            public void createNotificationChannel(NotificationManager manager) {
                // Channel creation is left to the caller's config.
                luBanConfig.createNotificationChannel(manager);
            }

            @Override
            public String getSmid() {
                return AtomManager.getInstance().getAtomModel().getSmid();
            }

            @Override
            public void getSmidAsync(Consumer<String> smidListener) {
                // Delivers at once when a smid is known; null and empty both count as unknown.
                // Otherwise a listener is registered that passes on the first acquired smid and
                // then removes itself, so smidListener fires once per call.
                String smid = getSmid();
                Log.i("PushConfig", "getSmidDirectly, smid: " + smid);
                if (!TextUtils.isEmpty(smid)) {
                    smidListener.accept(smid);
                } else {
                    AtomManager.getInstance().addListener(new AtomManager.AtomListener() {
                        @Override
                        public void onSmidAcquired(String smid) {
                            Log.i("PushConfig", "getSmidAsync, smid: " + smid);
                            smidListener.accept(smid);
                            // Removing the listener inside its own callback keeps it one-shot.
                            AtomManager.getInstance().removeListener(this);
                        }

                        @Override
                        public void onOaidAcquired(String oaid) {

                        }
                    });
                }
            }

            @Override
            public List<VendorPushPlugin> getVendorPushPlugins() {
                // Vendor plugins come from the PushPluginLoader singleton.
                return PushPluginLoader.getInstance().getPlugins();
            }

            @Override
            public boolean isOpenInkePush() {
                // The flag comes from the caller's config, which defaults to true.
                return luBanConfig.isOpenInkePush();
            }
        });

        // Runs after PushFacade.init, so the config above is already in place; uid-bound
        // registration waits for start.
        PushFacade.getInstance().registerByDeviceId();
    }

    /**
     * 当前是否可用，有连接生成
     */
    public boolean isAvailable() {
        // True only when init has built a client and that client reports connected; false before
        // init.
        return mConnPushManager.isLogin();
    }

    /**
     * 刷新 Atom 信息
     */
    public void refreshAtomInfo() {
        // Before init the manager does nothing.
        mConnPushManager.refreshAtomInfo();
    }

    /**
     * 主动刷新配置文件
     *
     * @param configUrl 配置的地址
     */
    public void refreshConfigUrl(String configUrl) {
        // init is required because ConfigRefresher needs the stored application; the new URL takes
        // the place of the one read in init.
        if (application == null) {
            IKLog.w(TAG, "refreshConfigUrl:" + new InkeConnException("请先初始化"));
            return;
        }
        ConfigRefresher.getInstance().init(application, mConnPushManager, configUrl);
    }

    /**
     * 注册推送的监听
     */
    public void registerPushListener(PushListener pushListener) {
        // Needs no init; the listener is held by PushFacade.
        PushFacade.getInstance().addListener(pushListener);
    }

    /**
     * 移除监听
     */
    public void removeConnStateListener(IConnStateListener connStateListener) {
        mConnPushManager.removeConnStateListener(connStateListener);
    }

    public void removeFilterMsgListener(MsgListener listener) {
        mConnPushManager.removeFilterMsgObserver(listener);
    }

    public void removeMsgListener(MsgListener listener) {
        mConnPushManager.removeMsgObserver(listener);
    }

    /**
     * 发送其他命令
     */
    public void send(SendRequest request) {
        if (application == null) {
            IKLog.w(TAG, "send:" + new InkeConnException("请先初始化"));
            if (request != null) {
                // Before init the request is failed at once with code 1004, without reaching the
                // manager; a null request is simply dropped after the warning.
                request.callback.onResponse(1004, "connect is not alive", null);
            }
            return;
        }
        mConnPushManager.send(request);
    }

    public void setDebug(boolean debug) {
        // Can be called before init; the manager flag only gates info logs in its start and stop.
        PushFacade.getInstance().setLogEnabled(debug);
        mConnPushManager.setDebug(debug);
    }

    /**
     * 连接
     */
    public void start(long uid, ConnCallback callback) {
        if (application == null) {
            // Unlike send, the callback is not called when this returns before init.
            IKLog.w(TAG, "start:" + new InkeConnException("请先初始化"));
            return;
        }
        if (null == callback) {
            // The manager calls the callback without a null check, so null is replaced by the
            // no-op ConnCallback.empty.
            callback = ConnCallback.empty;
        }
        // The uid is wrapped as UInt64 for the client. Push registration for the uid is requested
        // right after, without waiting for the connection callback.
        mConnPushManager.start(UInt64.of(uid), callback);

        PushFacade.getInstance().registerWhenLogin(uid);
    }

    /**
     * 断开连接
     */
    public void stop(boolean logoutPush3th, ConnCallback callback) {
        // There is no init check; before init the manager calls below return early, and the
        // callback still gets success.
        if (null == callback) {
            callback = ConnCallback.empty;
        }

        // Push unregistration needs the client's current uid; before init getUid is null and this
        // step is skipped. The value is cast to int for PushFacade.
        if (logoutPush3th && mConnPushManager.getUid() != null) {
            int uid = (int) mConnPushManager.getUid().value;
            PushFacade.getInstance().unRegisterWhenLogout(uid);
        }

        // logout first logs out on the server if connected, then disconnects; shutdown then closes
        // the client, which stays assigned for a later start.
        mConnPushManager.logout();
        mConnPushManager.shutdown();

        // Success is reported synchronously, whatever logout and shutdown did.
        callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", null);
    }

    /**
     * 订阅
     */
    public void subscribe(String topic, ConnCallback callback) {
        // Without an init check, a missing client is reported by the manager as code 1004 through
        // the callback. The manager's boolean result is dropped.
        if (null == callback) {
            callback = ConnCallback.empty;
        }
        mConnPushManager.subscribe(topic, callback);
    }

    /**
     * 发送拉取历史消息的命令
     */
    public void syncHistoryMsg(String historyMsgInfo, ConnCallback callback) {
        if (application == null) {
            // Before init this returns without calling the callback.
            IKLog.w(TAG, "syncHistoryMsg:" + new InkeConnException("请先初始化"));
            return;
        }
        if (null == callback) {
            callback = ConnCallback.empty;
        }
        mConnPushManager.syncHistoryMsg(historyMsgInfo, callback);
    }


    public void unRegisterPushListener(PushListener pushListener) {
        PushFacade.getInstance().removeListener(pushListener);
    }


    public void unsubscribe(String topic, ConnCallback callback) {
        if (application == null) {
            IKLog.w(TAG, "unsubscribe:" + new InkeConnException("请先初始化"));
            // Before init this returns without calling the callback, whereas subscribe reports
            // 1004.
            return;
        }
        if (null == callback) {
            callback = ConnCallback.empty;
        }
        mConnPushManager.unSubscribe(topic, callback);
    }

    /**
     * 结束长连内的任务
     */
    public void stop(ConnCallback callback) {
        // Passes false, so any push registration for the uid is kept.
        stop(false, callback);
    }
}
