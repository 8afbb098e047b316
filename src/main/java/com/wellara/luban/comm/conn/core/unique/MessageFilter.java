/*
 * Netty inbound handler that drops a packet when its header JSON carries a "msg-id" already held
 * in the RecentIdCache, and otherwise fires it down the pipeline. Checking a packet also records
 * its id, so the first arrival passes and later repeats are dropped while the id stays in the
 * cache. A packet without a readable msg-id is always forwarded.
 */
package com.wellara.luban.comm.conn.core.unique;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.ProtocolHandler;
import com.wellara.luban.comm.conn.core.util.ConnLogger;

import com.annimon.stream.Optional;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.json.JSONObject;

/**
 * 丢弃 msg-id 重复的入站消息
 */
public class MessageFilter extends SimpleChannelInboundHandler<InkeProtocol> implements ProtocolHandler {

    /**
     * The cache also feeds getLatest, so ids recorded here determine what a MessageSequencer
     * sharing the same cache stamps as max-id.
     */
    private final RecentIdCache idWindow;

    public MessageFilter(RecentIdCache idWindow) {
        this.idWindow = idWindow;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
        // A duplicate is logged and not passed on, so handlers later in the pipeline never see it.
        if (isDuplicate(msg)) {
            ConnLogger.warn("UniqueInboundHandler", "收到重复的消息，msg: " + msg);
            return;
        }
        ctx.fireChannelRead(msg);
    }

    public boolean isDuplicate(InkeProtocol msg) {
        final Optional<Long> msgIdOptional = extractMsgId(msg);
        // Short-circuits: without an id the packet is never a duplicate and the cache is left
        // untouched.
        return msgIdOptional.isPresent() && idWindow.checkAndAdd(msgIdOptional.get());
    }

    /**
     * Returns empty for a blank header or a header without the key. If the JSON does not parse or
     * the value cannot be read as a long, the error is logged and empty is returned as well.
     */
    Optional<Long> extractMsgId(InkeProtocol message) {
        try {
            final String headerInJson = message.headerInJson;
            if (TextUtils.isEmpty(headerInJson)) {
                return Optional.empty();
            }

            final JSONObject json = new JSONObject(headerInJson);
            if (!json.has(MSG_ID)) {
                return Optional.empty();
            }
            return Optional.of(json.getLong(MSG_ID));
        } catch (Exception ex) {
            ConnLogger.error("UniqueInboundHandler", "获取 msgId failed", ex);
        }
        return Optional.empty();
    }

    private static final String MSG_ID = "msg-id";
}
