/*
 * Owns the single ConnectionClient and the listener dispatchers that sit between it and the
 * facade. The dispatchers are created with this object and, together with a TrackCa tracker, are
 * registered as connection-state callbacks when init builds the client; until then mConnClient is
 * null. Each method that uses the client checks for null first, then either logs a warning,
 * returns null or false, or fails the ConnCallback with a code: 2002 for start, -1 for stop, and
 * 1004 for subscribe, unsubscribe and history sync. Request methods wrap the caller's ConnCallback
 * in a RequestCallback that maps success to code 0.
 */
package com.wellara.luban.comm.api;

import android.app.Application;

import com.wellara.luban.comm.adapter.track.TrackCa;
import com.wellara.luban.comm.api.center.ConnStateCenter;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.dispatch.FilteredDispatcher;
import com.wellara.luban.comm.conn.core.dispatch.MsgListener;
import com.wellara.luban.comm.conn.core.dispatch.MsgListenerHub;
import com.wellara.luban.comm.conn.core.unsigned.UInt64;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import app.conn.ConnectionClient;
import app.conn.config.ConnConfigUpdate;
import app.conn.refresh.IkLogDelegate;
import app.conn.manager.RequestCallback;
import app.conn.push.PushAckListener;
import app.conn.push.PushManager;
import app.conn.push.PushMessageListener;
import app.conn.send.SendRequest;
import app.subscribe.Subscriber;

import java.util.Map;

import org.json.JSONObject;

public class LuBanCommManager {
    private static final String TAG = "LuBanCommManager";
    /**
     * Assigned only by init; logout and shutdown act on it but never clear it.
     */
    private ConnectionClient mConnClient;
    /**
     * Key/value filtered listeners, kept apart from mMsgCenter, so each kind must be removed
     * through its own method.
     */
    private final FilteredDispatcher mMsgObserver = new FilteredDispatcher();
    /**
     * Holds push message observers; init gives it the client and sets TrackCa as its ack listener.
     */
    private final PushManager mPushObserver = new PushManager();
    /**
     * Unfiltered message listeners.
     */
    private final MsgListenerHub mMsgCenter = new MsgListenerHub();
    /**
     * Holds IConnStateListener instances; it is registered on the client as a state callback.
     */
    private final ConnStateCenter mConnStateCenter = new ConnStateCenter();
    /**
     * Only gates the info logs in start and stop.
     */
    private boolean isDebug = false;

    private ConnectionClient getConnClient() {
        return mConnClient;
    }

    public void addConnStateListener(IConnStateListener connStateListener) {
        mConnStateCenter.addConnStateListener(connStateListener);
    }

    public void addFilterMsgObserver(String key, String value, MsgListener l) {
        mMsgObserver.addFilter(key, value, l);
    }

    public void addMsgObserver(MsgListener l) {
        mMsgCenter.addListener(l);
    }

    public void clearConnCache() {
        // Before init this only logs a warning.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().releaseResources();
        }
    }

    public HostPort getConnectedAddr() {
        // Null before init; otherwise whatever the client reports.
        if (getConnClient() != null) {
            return getConnClient().getConnectionInfo();
        }
        return null;
    }

    public FilteredDispatcher getMsgObserver() {
        return mMsgObserver;
    }

    public PushManager getPushObserver() {
        return mPushObserver;
    }

    public Map<String, Subscriber> getSubscribers() {
        // Returns null before init, so callers must handle null.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
            return null;
        }
        return getConnClient().getSubscriptions();
    }

    public UInt64 getUid() {
        // Null before init; otherwise the uid comes from the client's getUser().
        return getConnClient() == null ? null : getConnClient().getUser();
    }

    public void init(Application app) {
        // TrackCa is used twice: as a state callback and as the push ack listener.
        TrackCa trackCa = new TrackCa(app, this);
        ConnectionClient.Builder builder = new ConnectionClient.Builder(app);
        // The lambda runs whenever the client asks for default params, so atom info is read fresh
        // each time instead of being captured at init.
        builder.setDefaultParams(() -> AtomManager.getInstance().getAtomModel().getAtomInfo().toJson());
        builder.setLogger(new IkLogDelegate());
        // Five state callbacks are added in this order before build; the dispatchers already hold
        // any listeners added before init.
        builder.addConnStateCallback(trackCa);
        builder.addConnStateCallback(mConnStateCenter);
        builder.addConnStateCallback(mMsgObserver);
        builder.addConnStateCallback(mPushObserver);
        builder.addConnStateCallback(mMsgCenter);
        builder.setUseWebSocket(true);
        mConnClient = builder.build();
        // PushManager needs the built client, so this must follow build.
        mPushObserver.setConnection(mConnClient);
        setOnPushAckStatusChangedListener(trackCa);
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isLogin() {
        // Needs both a client and a live connection; a uid having been started is not checked.
        return getConnClient() != null && getConnClient().isConnected();
    }

    public void logout() {
        // Does nothing before init.
        if (getConnClient() == null) {
            return;
        }
        // A logged-in session is logged out on the server before it is dropped locally.
        if (getConnClient().isConnected()) {
            getConnClient().stop(null);
        }
        // Disconnect runs whether or not the client was connected.
        getConnClient().disconnect();
    }

    public void refresh(ConnConfigUpdate response) {
        // A config update arriving before init is dropped with a warning.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().applyConfig(response);
        }
    }

    public void refreshAtomInfo() {
        // Does nothing before init.
        if (getConnClient() != null) {
            getConnClient().refreshAtomInfo();
        }
    }

    public void registerConnStateObserver(ConnStateCallback o) {
        // Unlike the built-in dispatchers, extra observers need the client; one registered before
        // init is dropped with a warning.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().registerConnStateObserver(o);
        }
    }

    public void registerPushMsgObserver(PushMessageListener o) {
        // Works before init, because the PushManager already exists.
        mPushObserver.addObserver(o);
    }

    /**
     * 移除监听连接状态的监听器
     */
    public void removeConnStateListener(IConnStateListener connStateListener) {
        mConnStateCenter.removeConnStateListener(connStateListener);
    }

    public void removeFilterMsgObserver(MsgListener listener) {
        mMsgObserver.removeListener(listener);
    }

    public void removeMsgObserver(MsgListener listener) {
        mMsgCenter.removeListener(listener);
    }

    public void send(SendRequest request) {
        // Returns without calling the request's callback; LuBanComm.send checks init itself before
        // reaching here.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
            return;
        }
        getConnClient().sendMessage(request);
    }

    public void setDebug(boolean enable) {
        isDebug = enable;
    }

    public void setOnPushAckStatusChangedListener(PushAckListener l) {
        mPushObserver.setListener(l);
    }

    public void shutdown() {
        // Does nothing before init; only close is called here, and LuBanComm.stop calls logout
        // first.
        if (getConnClient() == null) {
            return;
        }
        getConnClient().close();
    }

    public void start(UInt64 uid, ConnCallback callback) {
        if (getConnClient() == null) {
            if (isDebug()) {

                IKLog.i(TAG, "start :长连接还未初始化");
            }
            // The callback must be non-null, since it is called here and in the adapter; LuBanComm
            // substitutes ConnCallback.empty.
            callback.onResponse(2002, "长连接还未初始化", null);
            return;
        }

        // Adapts RequestCallback: success becomes code 0 with "成功", and failure passes the code and
        // the throwable's message through.
        RequestCallback callback2 = new RequestCallback() {
            @Override
            public void onFail(int code, Throwable e, JSONObject obj) {
                callback.onResponse(code, e.getMessage(), obj);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", obj);
            }
        };
        getConnClient().start(uid, callback2);
    }

    public void stop(ConnCallback callback) {
        if (getConnClient() == null) {
            if (isDebug()) {
                IKLog.i(TAG, "stop :长连接还未初始化");
            }
            // Reports -1 here, unlike 2002 for start and 1004 for subscribe.
            callback.onResponse(-1, "长连接还未初始化", null);
            return;
        }
        // Same adaptation as in start: success becomes code 0, and failure passes the code and
        // message through.
        RequestCallback callback2 = new RequestCallback() {
            @Override
            public void onFail(int code, Throwable e, JSONObject obj) {
                callback.onResponse(code, e.getMessage(), obj);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", obj);
            }
        };
        getConnClient().stop(callback2);
    }

    /**
     * 订阅
     *
     * @param s          key
     * @param callback   结果回调
     * @return 未初始化时为 false
     */
    public boolean subscribe(String s, ConnCallback callback) {
        if (getConnClient() == null) {
            // Returns false with code 1004 before init.
            callback.onResponse(1004, "长连接还未初始化", null);
            return false;
        }
        RequestCallback callback2 = new RequestCallback() {
            @Override
            public void onFail(int code, Throwable e, JSONObject obj) {
                callback.onResponse(code, e.getMessage(), obj);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", obj);
            }
        };
        // Returns the client's result as is; LuBanComm.subscribe ignores it.
        return getConnClient().subscribe(s, callback2);
    }

    /**
     * 发送拉取同步消息请求
     */
    public void syncHistoryMsg(String s, ConnCallback callback) {
        if (getConnClient() == null) {
            // Code 1004 before init, the same as subscribe.
            callback.onResponse(1004, "长连接还未初始化", null);
            return;
        }
        RequestCallback callback2 = new RequestCallback() {
            @Override
            public void onFail(int code, Throwable e, JSONObject obj) {
                callback.onResponse(code, e.getMessage(), obj);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", obj);
            }
        };
        getConnClient().syncHistoryMessages(s, callback2);
    }

    public boolean unSubscribe(String topic, ConnCallback callback) {
        if (getConnClient() == null) {
            // Returns false with code 1004 before init, mirroring subscribe.
            callback.onResponse(1004, "长连接还未初始化", null);
            return false;
        }
        RequestCallback callback2 = new RequestCallback() {
            @Override
            public void onFail(int code, Throwable e, JSONObject obj) {
                callback.onResponse(code, e.getMessage(), obj);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                callback.onResponse(ConnCallback.CODE_SUCCESS, "成功", obj);
            }
        };
        return getConnClient().unsubscribe(topic, callback2);
    }

    public void unregisterConnStateObserver(ConnStateCallback o) {
        // Before init this only logs a warning, matching registerConnStateObserver.
        if (getConnClient() == null) {
            IKLog.w(TAG, "长连接还未初始化");
        } else {
            getConnClient().unregisterConnStateObserver(o);
        }
    }

    public void unregisterPushMsgObserver(PushMessageListener o) {
        // Works before init, because the PushManager already exists.
        mPushObserver.removeObserver(o);
    }
}
