/*
 * Drives one connection created by the session factory in the constructor and also acts as that
 * connection's state callback. start stores the uid and callback, subscribes each subscriber,
 * builds a login helper whose listener maps login progress onto numeric state codes, registers the
 * helper, heartbeat, validate handlers and itself, then connects. Once the channel is active,
 * onChannelActive logs in with the stored callback the first time and with EMPTY on later
 * activations. Packets and bus envelopes are built from the current user and connection, so both
 * must be set. Other state callbacks are only forwarded to ConnStateEvents.
 */
package app.conn.manager;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.constant.ByteFlags;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.constant.ProtocolStates;
import com.wellara.luban.comm.conn.core.handler.heartbeat.HeartbeatHandler;
import com.wellara.luban.comm.conn.core.login.LoginHelper;
import com.wellara.luban.comm.conn.core.login.LoginListener;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.unsigned.UInt64;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.validate.ValidateHandler;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.subscribe.Subscriber;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首先是链路状态回调{@link ConnStateCallback}所以它是一个回调对象
 *
 * 然后就可以做链接新建，登录，退出，发包等动作
 */
public class ConnManager implements ConnStateCallback {

    /**
     * 长链接会话，相当于发包的通道
     */
    private volatile Connection connection;
    /**
     * Created in start; isAlive treats null as not logged in, while refreshAtomInfo, login and
     * logout call it directly and so need start first.
     */
    private LoginHelper loginHelper;

    /**
     * 回调，跟{@link LoginListener}还不是一回事儿
     */
    private RequestCallback callback;
    /**
     * Non-null marks the manager as started: start refuses while it is set, and disconnect clears
     * it.
     */
    private UInt64 user = null;
    private final ConnConfig config;

    /**
     * Reads under the manager's lock, so it waits for a running synchronized method such as start
     * or destroy; after destroy it returns null.
     */
    public Connection getSession() {
        Connection session;
        synchronized (this) {
            session = connection;
        }
        return session;
    }


    public UInt64 getUser() {
        return user;
    }

    public boolean isAlive() {
        return loginHelper == null ? false : loginHelper.isLoggedIn();
    }

    /**
     * 用保存的回调重新登录，没有则用空回调
     */
    @Override
    public void onChannelActive() {
        // Read once into a local; the field is cleared after this login, so only the first channel
        // activation answers the caller of start and reconnects use EMPTY.
        RequestCallback tmp = callback;
        if (tmp != null) {
            login(user, tmp);
            callback = null;
        } else {
            login(user, RequestCallback.EMPTY);
        }
    }

    /**
     * 断开链接
     */
    public synchronized void disconnect() {
        // The state is a code: disconnect sets 2, login 3, login start 4 then
        // 5, success 6, logout 7, destroy 8, logout success 0. login refuses when it is above 2.
        connection.setState(2);
        // Clearing the user lets a later start run again.
        setUser(null);
        connection.notifyLogoutSuccess();
    }

    public ConnManager(SessionFactory factory, List<ConnStateCallback> connectorList) {
        // Throws IllegalStateException when no config is stored yet, before any session is
        // created.
        config = ConnConfigStore.getRequiredConfig();
        connection = factory.createSession(connectorList);
    }

    public void refreshAtomInfo() {
        loginHelper.refreshAtomInfo();
    }

    /**
     * 断开链接并shutdown
     */
    public synchronized void destroy() {
        // A second destroy finds no connection and does nothing.
        if (connection != null) {
            connection.setState(8);
            connection.shutdown();
        }
        connection = null;
    }

    public synchronized void start(UInt64 uid, RequestCallback subscribeCallback,
                                   Map<String, Subscriber> subscribers) {
        // A second start while a user is held fails with code 2001 and leaves the existing setup
        // untouched.
        if (user != null) {
            subscribeCallback.onFail(2001,
                    new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }

        user = uid;
        callback = subscribeCallback;

        // Subscribers are asked before the login helper exists, with EMPTY so their results are
        // ignored.
        if (subscribers != null && subscribers.size() > 0) {
            for (Subscriber subscriber : subscribers.values()) {
                subscriber.subscribe(RequestCallback.EMPTY);
            }
        }

        // onLoginSuccess reports the uid captured by this start call, even if a later login passed
        // another uid.
        loginHelper = new LoginHelper(this, new LoginListener() {
            @Override
            public void onLoginStart() {
                // 4 and 5 are set back to back, so the state settles on 5 at once.
                connection.setState(4);
                connection.setState(5);
            }

            @Override
            public void onLoginSuccess() {
                connection.setState(6);
                connection.notifyLoginSuccess(uid.value);
            }

            @Override
            public void onLogoutSuccess() {
                // Logout success goes through disconnect, which sets state 2 and clears the user.
                disconnect();
            }
        });

        // All listeners are added before connect, so the first channel events reach them; the
        // manager itself is added after the three handlers.
        connection.addListener(loginHelper);
        connection.addListener(new HeartbeatHandler(this, config));
        connection.addListener(new ValidateHandler(this, config));
        connection.addListener(this);
        connection.setCipher(loginHelper);
        connection.connect("process start");
    }

    public synchronized void login(UInt64 uid, RequestCallback callback2) {
        // E.g. state 6 after a successful login refuses with 2001; after logout success (0) or
        // disconnect (2) login may proceed unless the helper still reports logged in.
        if (getSession().getState() > 2 || isAlive()) {
            callback2.onFail(2001,
                    new InkeConnException("已开启或正在开启，不能重复开启"), null);
            return;
        }
        ConnLogger.debug("ConnManager", "start, login: ");
        // State and user are set before startLogin, so any packet built from here on carries this
        // uid in its header.
        connection.setState(3);
        setUser(uid);
        loginHelper.startLogin(callback2);
    }

    public synchronized void logout(RequestCallback callback2) {
        ConnLogger.debug("ConnManager", "start, logout: ");
        // State 7 is set before the request goes out; only success moves it to 0, while a failure
        // leaves it at 7 and just forwards the error.
        connection.setState(7);
        loginHelper.logout(new RequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                connection.setState(0);
                callback2.onSuccess(jsonObj);
            }

            @Override
            public void onFail(int code, Throwable tr, JSONObject jsonObj) {
                callback2.onFail(code, tr, jsonObj);
            }
        });
    }

    /**
     * 发送业务请求，业务数据为JSONObject格式
     */
    public Future<Void> sendBusRequest(UInt16 cmd, JSONObject json,
                                       RequestCallback connCallback2) {
        // The JSON travels as the packet text inside a uid/bus_buf envelope, while the binary body
        // stays empty from buildPacket.
        String wrapBusRequest = wrapBusBuf(json);
        InkeProtocol packet = buildPacket(cmd);
        packet.text = wrapBusRequest;
        return send(packet, connCallback2);
    }

    public Future<Void> send(InkeProtocol packet, RequestCallback callback2) {
        return connection.send(packet, callback2);
    }

    /**
     * 构建bus_buf对象
     */
    public String wrapBusBuf(JSONObject json) {
        try {
            // gid and clientId are written into the caller's own object, and only when the
            // connection holds a token; user must be set since user.value is read.
            if (json != null && !TextUtils.isEmpty(connection.getToken())) {
                json.put("gid", connection.getToken());
                json.put("clientId", ConnUtils.uniqueTag(user.value));
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("uid", user.value);
            // A null json leaves the envelope with only uid, because org.json put with a null
            // value stores no key.
            jSONObject.put("bus_buf", json);
            return jSONObject.toString();
        } catch (JSONException e) {
            // put declares the checked JSONException; it is rethrown unchecked so callers need no
            // try block.
            throw new RuntimeException("impossible", e);
        }
    }

    /**
     * Same envelope as wrapBusBuf but for an array, and without adding gid or clientId.
     */
    public String wrapBusArray(JSONArray jsonArray) {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", user.value);
            json.put("bus_buf", jsonArray);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    public void setUser(UInt64 uid) {
        user = uid;
    }

    /**
     * 构建包对象
     */
    public InkeProtocol buildPacket(UInt16 cmd) {
        InkeProtocol packet = new InkeProtocol();
        // Version comes from the live connection and session from config, so connection must be
        // non-null here; destroy sets it to null.
        packet.version = connection.getVersion();
        packet.basic = ProtocolStates.BASIC_NONE;
        packet.cmd = cmd;
        packet.session = config.getLinkSession();
        packet.seq = ConnUtils.nextSeq();
        // The uid field of the packet is zero; the user id travels only in the JSON header as
        // long-uid.
        packet.uid = UInt32.of(0L);
        packet.rescode = ActionCodes.ACTION_NONE;
        packet.body = InkeProtocol.EMPTY_BYTES;
        packet.mark = ByteFlags.FLAG_HIGH_BIT;
        JSONObject json = new JSONObject();
        try {
            // With no user the header is just {} and the missing uid is logged, not thrown.
            if (user != null) {
                json.put("long-uid", user.value);
            } else {
                ConnLogger.error("ConnManager", "uid 不能为null", new Throwable("uid 不能为null"));
            }
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
        packet.headerInJson = json.toString();
        return packet;
    }

    /**
     * 发送头部带有liveid的请求
     */
    public void sendLiveRequest(String liveId, RequestCallback connCallback2) {
        // The command is always CMD_SYNC_HISTORY; only the liveid header varies.
        InkeProtocol packet = buildPacket(CommandCodes.CMD_SYNC_HISTORY);
        try {
            String str = packet.headerInJson;
            JSONObject json;
            if (TextUtils.isEmpty(str)) {
                json = new JSONObject();
            } else {
                // Parsing the existing header keeps long-uid; e.g. {"long-uid":7} with liveId "a"
                // becomes {"long-uid":7,"liveid":"a"}.
                json = new JSONObject(str);
            }
            json.put("liveid", liveId);
            packet.headerInJson = json.toString();
        } catch (Exception e) {
            // A failed header edit is only logged; the packet is still sent with the header
            // buildPacket gave it.
            ConnLogger.error("ConnManager", "添加liveid发生异常", e);
        }
        // Unlike send, the future from the connection is dropped, so only the callback reports the
        // outcome.
        connection.send(packet, connCallback2);
    }

    public void sendMessage(Object event) {
        connection.dispatchEvent(event);
    }

    /**
     * 链路状态的回调
     */
    @Override
    public void onShutdown() {
        // This and each callback below only forward to ConnStateEvents with this manager as
        // source; onChannelActive is the only one that acts.
        ConnStateEvents.fireShutdown(this);
    }

    @Override
    public void onPacketReceived(InkeProtocol packet) {
        ConnStateEvents.firePacketReceived(this, packet);
    }

    @Override
    public void onConnectCanceled(HostPort hostPort, long duration) {
        ConnStateEvents.fireConnectCanceled(this, hostPort, duration);
    }

    @Override
    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    @Override
    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable throwable, long duration) {
        ConnStateEvents.fireConnectFailed(this, throwable, duration);
    }

    @Override
    public void onConnectSuccess(HostPort hostPort, long duration) {
        ConnStateEvents.fireConnectSuccess(this, hostPort, duration);
    }

    @Override
    public void onExceptionCaught(Throwable throwable) {
        ConnStateEvents.fireExceptionCaught(this, throwable);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }

    @Override
    public void onUserEvent(Object event) {
        ConnStateEvents.fireUserEvent(this, event);
    }

}
