/*
 * Polls a fallback HTTP endpoint for subscription messages while the long connection is down.
 * delaySubscribe, triggered when the channel goes inactive, stops any running loop and then, after
 * 3 seconds, sets the subscribed flag and runs tryBackup on a single-thread scheduler. Each pass
 * posts an encoded subscribe request to a URI from HttpBackManager, decodes the reply, hands
 * non-duplicate packets to the session, reports a BackupResult and schedules the next pass 3
 * seconds later. cancel, a forced state change for this subscription, or shutdown clears the flag
 * and cancels the futures; the remaining callbacks only forward to ConnStateEvents.
 */
package app.backup.http;

import android.os.SystemClock;
import android.text.TextUtils;

import app.backup.model.BackupResult;
import app.backup.model.ConnectionStateEvent;
import app.conn.config.TimeoutStore;
import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.ConnManager;
import app.conn.manager.Connection;
import app.subscribe.Subscriber;

import com.annimon.stream.function.Consumer;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolBodyDecoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolDecoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolEncoder;
import com.wellara.luban.comm.conn.core.unique.MessageFilter;
import com.wellara.luban.comm.conn.core.unique.MessageSequencer;
import com.wellara.luban.comm.conn.core.unique.RecentIdCache;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HttpBackupSubscriber implements ConnStateCallback {

    /**
     * Shared by all instances, so every delayed start and every pass runs one at a time on the
     * single "HttpBackup" thread.
     */
    private final static ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "HttpBackup");
                }
            });

    private final ConnManager connection;
    private final Connection session;
    private final Subscriber subscribe;

    private final InkeProtocolDecoder decoder;
    private final InkeProtocolEncoder encoder;
    private final InkeProtocolBodyDecoder bodyDecoder;
    private final MessageFilter filter;
    private final MessageSequencer sequencer;

    /**
     * pendingFuture is the delayed start and retryFuture is the next scheduled pass. cancel uses
     * both to stop the loop.
     */
    private volatile Future<?> pendingFuture;
    private volatile Future<?> retryFuture = null;

    /**
     * Written by callers' threads and read on the scheduler thread; tryBackup checks it at the
     * start of a pass, before delivering a reply and again in its finally block.
     */
    private volatile boolean subscribed = false;

    /**
     * Needs ConnConfigStore to hold a config. The filter and the sequencer are built on the same
     * RecentIdCache taken from the session.
     */
    public HttpBackupSubscriber(ConnManager connection, Subscriber subscribe) {
        this.connection = connection;
        this.subscribe = subscribe;
        this.session = connection.getSession();
        RecentIdCache msgFilter = session.getMsgFilter();
        ConnConfig config = ConnConfigStore.getRequiredConfig();
        this.decoder = new InkeProtocolDecoder(config.isDebug());
        this.bodyDecoder = new InkeProtocolBodyDecoder(session);
        this.filter = new MessageFilter(msgFilter);
        this.sequencer = new MessageSequencer(msgFilter);
        this.encoder = new InkeProtocolEncoder();
    }

    /**
     * The sequencer stamps the request with a max id and an xid before it is encoded, so each pass
     * encodes afresh.
     */
    private byte[] encodeRequest() {
        InkeProtocol request = subscribe.buildSubscribeRequest(connection, Subscriber.SUBSCRIBE_ACTION, subscribe.getSubscribeId());
        sequencer.addMaxId(request);
        sequencer.addXid(request);
        return ByteBufUtil.getBytes(encoder.toBuffer(request));
    }

    /**
     * The checks run in order: the subscribed flag, then session shutdown, then network, then URI.
     * Only the last two reschedule; the first two end the loop.
     */
    private void tryBackup() {
        String subscribeId = subscribe.getSubscribeId();
        if (!subscribed) {
            ConnLogger.debug("HttpBackup", "is cancel, subscribeID = " + subscribeId);
            return;
        }
        if (session.isShutdown()) {
            ConnLogger.debug("HttpBackup", "conn hasShutdown, subscribeID = " + subscribeId);
            return;
        }
        boolean connected = ConnUtils.isNetworkConnected(ConnConfigStore.getContext());
        if (!connected) {
            ConnLogger.debug("HttpBackup", "no network, subscribeID = " + subscribeId);
            // With no network, nothing is posted and no BackupResult is sent; the same check runs
            // again 3 seconds later.
            retryFuture = scheduler.schedule(() -> tryBackup(), 3, TimeUnit.SECONDS);
            return;
        }
        String uri = HttpBackManager.pickUri();
        if (TextUtils.isEmpty(uri)) {
            ConnLogger.warn("HttpBackup", "single_backup_uri is empty, subscribeID = " + subscribeId);
            retryFuture = scheduler.schedule(() -> tryBackup(), 3, TimeUnit.SECONDS);
            return;
        } else {
            ConnLogger.debug("HttpBackup", String.format(Locale.US, "HttpBackup -> single_backup_uri = %s, subscribeID = %s", uri, subscribeId));
        }
        long startTime = SystemClock.elapsedRealtime();
        try {
            byte[] request = encodeRequest();
            // The clock restarts after encoding, so costMillis covers only the HTTP round trip.
            // Example: 5 ms of encoding plus a 200 ms post reports 200.
            startTime = SystemClock.elapsedRealtime();
            // Both timeouts are multiplied by 1000 and passed to HttpPoster in milliseconds. The
            // read timeout comes first.
            byte[] response = HttpPoster.post(TimeoutStore.backupReadTimeoutPref.load() * 1000,
                    TimeoutStore.backupConnectTimeoutPref.load() * 1000, uri, request);
            long costMillis = SystemClock.elapsedRealtime() - startTime;
            // If cancel ran while the post was in flight, the reply is dropped and no result is
            // reported.
            if (response != null && subscribed) {
                int decodedCount = handleResponse(response);
                // The count passed as code includes duplicates that were filtered out, and it is 0
                // when decoding failed.
                connection.sendMessage(new BackupResult(true, decodedCount, "", costMillis));
            }
        } catch (Exception e) {
            // If encoding failed, startTime is still the time this pass began.
            connection.sendMessage(new BackupResult(false, 0, e.getMessage(), SystemClock.elapsedRealtime() - startTime));
            // This catch sees failures from encoding and from the HTTP call, including a non-200
            // status. Decode errors never reach it, because handleResponse catches them.
            ConnLogger.warn("HttpBackup", String.format(Locale.US, "http 备份失败 error = %s, subscribeID = %s", e.getMessage(), subscribeId));
        } finally {
            // Runs after success or failure; a pass that was cancelled while running does not
            // reschedule, so a later delaySubscribe starts the only loop.
            if (subscribed) {
                retryFuture = scheduler.schedule(() -> tryBackup(), 3, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The flag is cleared before the futures are cancelled, so a pass already running sees false
     * in its finally block and does not reschedule.
     */
    public void cancel() {
        ConnLogger.info("HttpBackup", "cancelSubscribe, subscribeID = " + subscribe.getSubscribeId());
        subscribed = false;
        ConnUtils.cancelFuture(pendingFuture);
        ConnUtils.cancelFuture(retryFuture);
    }

    /**
     * Calling this again restarts the 3-second wait. During the wait subscribed is false, so any
     * pass that still runs returns at its first check.
     */
    public void delaySubscribe() {
        ConnLogger.info("HttpBackup", "delaySubscribe, subscribeID = " + subscribe.getSubscribeId());
        cancel();
        // delay start backup after 3 seconds.
        pendingFuture = scheduler.schedule(() -> {
            subscribed = true;
            tryBackup();
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * Losing the long-connection channel is what starts the HTTP polling.
     */
    @Override
    public void onChannelInActive() {
        delaySubscribe();
    }

    @Override
    public void onUserEvent(Object event) {
        // Only a ConnectionStateEvent for this subscription id matters. Polling stops when the
        // event is forced and its state is not the UNSUBSCRIBE_ACTION value.
        if (!(event instanceof ConnectionStateEvent)) {
            return;
        }
        ConnectionStateEvent stateEvent = (ConnectionStateEvent) event;
        if (!TextUtils.equals(stateEvent.subscribeId, subscribe.getSubscribeId())) {
            return;
        }
        if (stateEvent.state != Subscriber.UNSUBSCRIBE_ACTION && stateEvent.forced) {
            cancel();
        }
    }

    @Override
    public void onShutdown() {
        cancel();
    }

    /**
     * A decode failure is logged and returns 0, so the pass is still reported as a success, with
     * code 0.
     */
    private int handleResponse(byte[] response) {
        String subscribeId = subscribe.getSubscribeId();
        ConnLogger.debug("HttpBackup", String.format(Locale.US, "success = %d, subscribeID = %s", response.length, subscribeId));
        try {
            return decodeMessages(response, session::notifyPacketReceived);
        } catch (Exception e) {
            ConnLogger.error("HttpBackup", "解析回执消息失败, subscribeID = " + subscribeId, e);
            return 0;
        }
    }

    /**
     * decode returns null once no complete frame remains, which ends the loop. Example: a reply
     * with three frames, one of them a duplicate, delivers two and returns 3.
     */
    private int decodeMessages(byte[] body, Consumer<InkeProtocol> onDecoded) throws Exception {
        ByteBuf inBuf = Unpooled.wrappedBuffer(body);
        try {
            int size = 0;
            InkeProtocol request;
            while ((request = decoder.decode(null, inBuf)) != null) {
                size++;
                // decode body in this thread.
                bodyDecoder.decodeBody(request);
                // skip messages rejected by the filter.
                if (filter.isDuplicate(request)) {
                    continue;
                }
                ConnLogger.debug("HttpBackup", String.format("http备份成功, subscribeID = %s, msg = %s", subscribe.getSubscribeId(), request));
                onDecoded.accept(request);
            }
            return size;
        } finally {
            // Releases the wrapped buffer even when decoding throws midway.
            ReferenceCountUtil.release(inBuf);
        }
    }

    /**
     * This and the callbacks below pass the event on to ConnStateEvents, with this object as the
     * source.
     */
    @Override
    public void onPacketReceived(InkeProtocol packet) {
        ConnStateEvents.firePacketReceived(this, packet);
    }

    @Override
    public void onConnectCanceled(HostPort connectAddress, long autoConnectRetryCount) {
        ConnStateEvents.fireConnectCanceled(this, connectAddress, autoConnectRetryCount);
    }

    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    @Override
    public void onConnectFailed(Throwable throwable, long autoConnectRetryCount) {
        ConnStateEvents.fireConnectFailed(this, throwable, autoConnectRetryCount);
    }

    @Override
    public void onConnectSuccess(HostPort connectAddress, long autoConnectRetryCount) {
        ConnStateEvents.fireConnectSuccess(this, connectAddress, autoConnectRetryCount);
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
}
