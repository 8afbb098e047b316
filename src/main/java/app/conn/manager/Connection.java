/*
 * Manages one long-lived TCP connection to a server built on Netty. connect builds a bootstrap on
 * a single-thread event loop and hands it to a replaceable ConnectStrategy, which owns the live
 * channel. Each new channel gets a pipeline of codec, cipher, de-duplication and timeout handlers.
 * Channel events and connect results reach every registered ConnStateCallback, and most are
 * dropped once shutdown is set. The cipher must be set before a channel is initialized, and
 * shutdown ends every later connect, reconnect and most notifications.
 */
package app.conn.manager;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolBodyDecoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolDecoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolDecryptHandler;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolEncoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolEncryptHandler;
import com.wellara.luban.comm.conn.core.constant.DefaultCodes;
import com.wellara.luban.comm.conn.core.handler.ConnectionMonitor;
import com.wellara.luban.comm.conn.core.handler2.ConnectionHandler;
import com.wellara.luban.comm.conn.core.handler2.PipelineHolder;
import com.wellara.luban.comm.conn.core.strategy.ConnectStrategy;
import com.wellara.luban.comm.conn.core.strategy.SimpleConnectStrategy;
import com.wellara.luban.comm.conn.core.unique.MessageFilter;
import com.wellara.luban.comm.conn.core.unique.MessageSequencer;
import com.wellara.luban.comm.conn.core.unique.RecentIdCache;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class Connection {

    /**
     * Set only by onConnected, so it holds the last address that connected successfully and stays
     * null until then.
     */
    private volatile HostPort address;
    /**
     * Cleared to "" whenever the channel goes inactive, so a token never outlives the channel it
     * was issued on.
     */
    private volatile String token = "";

    /**
     * One cache, shared by the outbound MessageSequencer and the inbound MessageFilter, so both
     * sides of every channel work against the same recent ids.
     */
    private final RecentIdCache msgFilter = new RecentIdCache(2000);
    /**
     * Read and written only under this object's lock (see isShutdown and shutdown).
     */
    private boolean shutdown = false;
    /**
     * A single event-loop thread serves every channel this instance opens, and it is released only
     * by shutdown.
     */
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);
    /**
     * 0 before any connect, 1 once startConnecting runs and 2 after onConnected; setState can also
     * write any other value.
     */
    private int state = 0;

    /**
     * Copy-on-write, so listeners may be added or removed while a notification is iterating.
     */
    private final List<ConnStateCallback> listeners = new CopyOnWriteArrayList<>();
    protected final UInt16 version = DefaultCodes.VERSION;

    /**
     * Read once at construction, so config changes made later in ConnConfigStore do not reach this
     * instance.
     */
    protected final ConnConfig config = ConnConfigStore.getRequiredConfig();
    protected volatile ConnectStrategy connector = new SimpleConnectStrategy();
    /**
     * No default; addReliableHandlers and addBodyHandlers bind cipher::encrypt and cipher::decrypt
     * when a pipeline is built, so a null cipher throws NullPointerException there, and a later
     * setCipher reaches only channels built afterwards.
     */
    private PacketCipher cipher;

    protected volatile PipelineHolder connection;

    public Connection() {
        // ConnectionMonitor is registered before any other listener, so it is notified first of
        // every event.
        addListener(new ConnectionMonitor(this, config));
        // bindConnection also calls setPipeline(this), so the handler can reach this instance;
        // reconnect goes through this handler.
        bindConnection(new ConnectionHandler(config, 400, 1.5f, 2000));
    }

    private ChannelInboundHandlerAdapter createStateHandler() {
        class StateHandler extends SimpleChannelInboundHandler<InkeProtocol> {

            @Override
            protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
                // Listeners see the packet before handlers further down the pipeline.
                notifyPacketReceived(msg);

                // Forwarding keeps the packet moving to the read-timeout handler after this one,
                // so the read timer is reset.
                ctx.fireChannelRead(msg);
            }

            @Override
            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                // Each super call forwards the event to the next handler first; listeners are
                // notified after that.
                super.channelActive(ctx);
                notifyChannelActive(ctx);
            }

            @Override
            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                super.channelInactive(ctx);
                handleChannelInactive();
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                super.exceptionCaught(ctx, cause);
                notifyExceptionCaught(cause);
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
                super.userEventTriggered(ctx, evt);
                notifyUserEvent(evt);
            }
        }

        return new StateHandler();
    }

    /***************************
     * reliable message handlers
     ********************/
    protected void addReliableHandlers(ChannelPipeline pipeline) {
        pipeline.addLast("reliable-support", new MessageSequencer(getMsgFilter()));
        pipeline.addLast("inke-encrypt", new InkeProtocolEncryptHandler(this, cipher::encrypt));
    }

    public UInt16 getVersion() {
        return version;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public HostPort getDefaultAddress() {
        return config.getIpSource();
    }

    /*****************
     * 当前长链地址
     *******************/
    public HostPort getAddress() {
        return address;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    protected void handleChannelInactive() {
        // After shutdown the token is left as is and no listener is told of the drop.
        if (isShutdown()) {
            return;
        }

        synchronized (this) {
            setToken("");
        }

        // Each listener runs through runSafely, so one throwing listener is logged and reported as
        // an exception event.
        ConnUtils.forEach(listeners, listener -> runSafely(listener::onChannelInActive));
    }

    public void startConnecting() {
        // State 1 marks a connect in progress, and onConnected later sets 2.
        setState(1);
        // Called directly, not through runSafely, and not skipped after shutdown.
        ConnUtils.forEach(listeners, ConnStateCallback::onConnectStart);
    }

    public void notifyLogoutSuccess() {
        if (isShutdown()) {
            return;
        }

        ConnUtils.forEach(listeners, listener -> runSafely(listener::onLogoutSuccess));
    }

    protected void shutdownInternal() {
        synchronized (this) {
            // Checked under the lock because shutdown is written under the same lock.
            ConnUtils.checkState(shutdown);
        }

        // Listeners get onShutdown once and are then removed, so no later event reaches them.
        ConnUtils.forEach(listeners, ConnStateCallback::onShutdown);
        listeners.clear();
    }

    /**
     * The flag is set and the connector cancelled under one lock, so a concurrent connect either
     * sees shutdown or has its attempt cancelled. The event loop is released last.
     */
    public void shutdown() {
        synchronized (this) {
            shutdown = true;
            // 标记下主动断开长链
            connector.cancel();
        }

        shutdownInternal();
        // Shutting down the group also closes any channel still open on it.
        eventLoopGroup.shutdownGracefully();
    }

    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public void bindConnection(PipelineHolder pipeline) {
        connection = pipeline;
        // Lets the holder call back into this instance, such as connect when reconnect delegates
        // to it.
        pipeline.setPipeline(this);
    }

    public final void reconnect(String reason) {

        /******* never reconnect after shutdown ********/
        if (isShutdown()) {
            return;
        }
        // A connect already in progress is left to finish; no second attempt starts.
        if (isConnecting()) {
            return;
        }

        ConnLogger.debug("Connection", "reconnect, reason: " + reason);
        // Cancels any attempt still held by the strategy before the holder starts a new connect.
        connector.cancel();
        // The bound PipelineHolder decides how the new connect runs.
        connection.connect(reason);
    }

    public boolean isConnected() {
        // True as long as the strategy holds a channel, whether or not that channel is writable.
        return connector.getChannel() != null;
    }

    public boolean isConnecting() {
        return connector.isConnecting();
    }

    public void addListener(ConnStateCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnStateCallback listener) {
        listeners.remove(listener);
    }

    public void setCipher(PacketCipher cipher) {
        this.cipher = cipher;
    }

    public RecentIdCache getMsgFilter() {
        return msgFilter;
    }

    /**
     * Outbound traffic runs tail to head: encrypt, sequencer, encoder, write timeout. Inbound runs
     * head to tail: decoder, body decode, decrypt, de-duplicate, state handler, read timeout.
     */
    protected final void initPipeline(ChannelPipeline pipeline) {
        // order: head->last
        pipeline.addLast("inke-write-timeout", new WriteTimeoutHandler(5L, TimeUnit.SECONDS));
        pipeline.addLast("inke-Encoder", new InkeProtocolEncoder());

        addReliableHandlers(pipeline);

        pipeline.addLast("inke-Decoder", new InkeProtocolDecoder(config.isDebug()));

        addBodyHandlers(pipeline);

        pipeline.addLast("inke-watch-conn-state", createStateHandler());

        // The read timeout is last, so it only counts messages that reached the end of the
        // pipeline; its seconds come from the read-timeout setting.
        pipeline.addLast("inke-read-timeout",
                new ReadTimeoutHandler(config.getReadTimeout(), TimeUnit.SECONDS));
    }


    /**
     * Runs after the decoder, so inbound packets are body-decoded, then decrypted, then
     * de-duplicated against msgFilter.
     */
    protected void addBodyHandlers(ChannelPipeline pipeline) {
        pipeline.addLast("inke-decode-body", new InkeProtocolBodyDecoder(this));
        pipeline.addLast("inke-decrypt", new InkeProtocolDecryptHandler(this, cipher::decrypt));
        pipeline.addLast("unique-msg", new MessageFilter(getMsgFilter()));
    }

    public void setConnector(ConnectStrategy connector) {
        this.connector = connector;
    }

    /**********************
     * 连接服务器
     *******************/
    public void connect(String reason) {

        if (isShutdown()) {
            ConnLogger.warn("Connection", "has shutdown, should not connect");
            return;
        }

        if (isConnected() || isConnecting()) {
            ConnLogger.warn("Connection",
                    Connection.class.getSimpleName() + " channel Active or isConnecting, " + "no need to build new connection");
            return;
        }

        ConnLogger.info("Connection", "connect, reason: " + reason);
        // A fresh Bootstrap per attempt, all on the one shared event loop.
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        // The connect timeout comes from config and is read as milliseconds.
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout());
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel c) {
                ChannelPipeline pipeline = c.pipeline();
                // Runs for each new channel, so every channel gets its own handler instances.
                initPipeline(pipeline);
            }
        });

        // The strategy does the actual connect with this bootstrap and holds the channel it gets.
        connector.connect(bootstrap, this);
    }

    /**
     * Not skipped after shutdown, unlike most notifications.
     */
    public void onConnected(HostPort address, long time) {
        this.address = address;
        setState(2);
        ConnUtils.forEach(listeners, listener -> listener.onConnectSuccess(address, time));
    }

    protected void notifyChannelActive(ChannelHandlerContext ctx) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.forEach(listeners, listener -> runSafely(listener::onChannelActive));
    }

    protected void notifyExceptionCaught(Throwable cause) {
        if (isShutdown()) {
            return;
        }

        // Listeners are called directly here, not through runSafely, so an exception thrown while
        // handling an exception does not loop back into this method.
        ConnUtils.forEach(listeners, listener -> listener.onExceptionCaught(cause));
    }

    public void notifyPacketReceived(InkeProtocol msg) {
        if (isShutdown()) {
            return;
        }

        ConnUtils.forEach(listeners, listener -> runSafely(() -> listener.onPacketReceived(msg)));
    }

    protected void notifyUserEvent(Object evt) {
        if (isShutdown()) {
            return;
        }

        ConnUtils.forEach(listeners, listener -> runSafely(() -> listener.onUserEvent(evt)));
    }

    /**
     * Gives code outside the pipeline the same path as Netty user events, so it is also dropped
     * after shutdown.
     */
    public void dispatchEvent(Object evt) {
        notifyUserEvent(evt);
    }

    private void runSafely(Runnable listener) {
        // Catches Exception only; an Error still propagates to the caller.
        try {
            listener.run();
        } catch (Exception e) {
            ConnLogger.error("Connection", "exception caught", e);
            notifyExceptionCaught(e);
        }
    }

    public Future<Void> send(final InkeProtocol ipkt, RequestCallback callback) {
        // Read once, so both checks and the write use the same channel even if the strategy swaps
        // it meanwhile.
        final Channel activeChannel = connector.getChannel();
        if (activeChannel == null) {
            // When nothing is sent the callback gets code 1004 and the method returns null, so
            // callers must allow a null Future.
            callback.onFail(1004, new InkeConnException("connect is not alive - activeChannel is null"), null);
            return null;
        }

        if (!activeChannel.isWritable()) {
            callback.onFail(1004, new InkeConnException("connection is not isWritable"), null);
            return null;
        }

        try {
            // Listener first, so it runs before any reply to the packet is read.
            ChannelPromise promise = activeChannel.newPromise();
            promise.addListener((channelFuture -> {
                // A cancelled write calls neither onSuccess nor onFail.
                if (channelFuture.isCancelled()) {
                    return;
                }
                if (channelFuture.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    // A failed write reports code -1 with the cause from the future.
                    callback.onFail(-1, channelFuture.cause(), null);
                }
            }));
            return activeChannel.writeAndFlush(ipkt, promise);
        } catch (Exception e) {
            ConnLogger.error("Connection", "send fail exception:", e);
            callback.onFail(-1, e, null);
            return null;
        }
    }

    public void notifyConnectCanceled(HostPort addr, long time) {
        ConnUtils.forEach(listeners, listener -> listener.onConnectCanceled(addr, time));
    }

    public void notifyConnectFailed(Throwable cause, long time) {
        ConnUtils.forEach(listeners, listener -> listener.onConnectFailed(cause, time));
        // Listeners hear of the failure first; reconnect then does nothing if shut down or already
        // connecting.
        reconnect("connect failed");
    }

    public void notifyLoginSuccess(long uid) {
        if (isShutdown()) {
            return;
        }
        ConnUtils.forEach(listeners, listener -> runSafely(() -> listener.onLoginSuccess(uid)));
    }
}
