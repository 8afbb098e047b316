/*
 * Settings holder for the long connection, filled through public fields and read by the manager
 * through getters. Signer, atom info, address source and RSA holder are required: their accessors
 * run a state check with a message before use. Atom info and address are suppliers, called again
 * on every get, so callers see whatever the supplier produces at that moment. Scheduling uses a
 * custom executor when one is assigned, otherwise a single-thread one owned by this instance.
 */
package app.conn.core;

import com.annimon.stream.function.Function;
import com.quavatro.ingkee.base.utils.guava.Supplier;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.crypto.RsaKeyHolder;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.Logger;
import com.wellara.luban.comm.conn.core.validate.AuthCrypto;

import app.conn.manager.SessionFactory;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * 提供长链接的配置信息，给{@link app.conn.manager.ConnManager}使用
 */
public class ConnConfig {

    /**
     * 发包时使用的 session 值
     */
    public UInt32 linkSession;
    /**
     * 日志管理器，提供日志输出
     */
    public Logger logger;

    /**
     * 原子信息来源
     */
    public Supplier<JSONObject> atomInfo;

    /**
     * 长链接地址来源
     */
    public Supplier<HostPort> ipSource;
    /**
     * Required: getRsaManager fails its state check while this is still null.
     */
    public RsaKeyHolder rsaManager;

    /**
     * Turns an auth crypto value into the sign string; sign() fails its state check while this is
     * unset.
     */
    public Function<AuthCrypto, String> signer;
    public SessionFactory sessionFactory;

    /**
     * Created with every config instance, even one that later assigns customScheduler;
     * getScheduler returns it only while customScheduler is null.
     */
    private final ScheduledExecutorService defaultScheduler = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * 自定义的调度器
     */
    public ScheduledExecutorService customScheduler;

    /**
     * debug环境
     */
    public boolean debug = false;

    /**
     * 心跳间隔（秒）
     */
    public int heartbeatInterval = 10;

    /**
     * 链路的超时时间
     */
    public int connectTimeout = 5000;

    /**
     * 握手超时时间
     */
    public int handshakeTimeout = 5000;

    /**
     * 登录超时时间
     */
    public int loginTimeout = 5000;

    /**
     * 订阅超时时间
     */
    public int subscribeTimeout = 5000;

    /**
     * 读超时时间（秒）
     */
    public int readTimeout = 200;
    /**
     * Stays null unless assigned; getConnectorList hands back this same reference, not a copy.
     */
    public List<ConnStateCallback> connectorList = null;

    /**
     * 生成身份校验的sign串
     */
    public String sign(AuthCrypto code) {
        // The check runs before apply, so a missing signer is reported with its message rather
        // than surfacing as a NullPointerException.
        ConnUtils.checkStateWithMessage(signer != null, "没有配置身份校验sign");
        return signer.apply(code);
    }

    public UInt32 getLinkSession() {
        return linkSession;
    }

    public JSONObject getAtomInfo() {
        ConnUtils.checkStateWithMessage(atomInfo != null, "没有配置原子信息");
        // The supplier is called on each request, so nothing is cached here; two calls may return
        // different objects.
        return atomInfo.get();
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public List<ConnStateCallback> getConnectorList() {
        return connectorList;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public Logger getLogger() {
        return logger;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public HostPort getIpSource() {
        ConnUtils.checkStateWithMessage(ipSource != null, "没有配置ip");
        // Same as atom info: the address supplier is asked again on every call, so a changed
        // supplier takes effect on the next connect.
        return ipSource.get();
    }

    public RsaKeyHolder getRsaManager() {
        ConnUtils.checkStateWithMessage(rsaManager != null, "rsaManager == null");
        return rsaManager;
    }

    public int getSubscribeTimeout() {
        return subscribeTimeout;
    }

    public boolean isDebug() {
        return debug;
    }

    public ScheduledExecutorService getScheduler() {
        // Prefers customScheduler; with it null, every caller shares this instance's one default
        // thread.
        return customScheduler == null ? defaultScheduler : customScheduler;
    }

    public ConnConfig() {
    }
}
