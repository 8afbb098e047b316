/*
 * Outbound Netty handler that writes two fields into the header JSON of each InkeProtocol before
 * passing it on. "max-id" is set to the largest id in the RecentIdCache, but only when the cache
 * holds one. "xid" always comes from a counter that increases and wraps back to 1. Each step
 * parses the header, or starts from an empty object when it is blank, adds its field and writes it
 * back. Other message types pass through untouched.
 */
package com.wellara.luban.comm.conn.core.unique;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.codec.ProtocolHandler;
import com.wellara.luban.comm.conn.core.util.ConnLogger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 为出站消息的头部添加 max-id 和自增的 xid
 */
public class MessageSequencer extends ChannelOutboundHandlerAdapter implements ProtocolHandler {

    private final RecentIdCache idWindow;

    public MessageSequencer(RecentIdCache idWindow) {
        this.idWindow = idWindow;
    }

    /**
     * Does nothing while the cache is empty. If the header JSON fails to parse, the error is
     * logged and the header is left as it was.
     */
    public void addMaxId(final InkeProtocol message) {
        idWindow.getLatest().ifPresent(aLong -> {
            try {
                final JSONObject json;
                final String headerInJson = message.headerInJson;
                if (TextUtils.isEmpty(headerInJson)) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(headerInJson);
                }
                json.put(MAX_ID, aLong);
                message.headerInJson = json.toString();
            } catch (Exception ex) {
                ConnLogger.error("UniqueOutboundHandler", "添加max-id发生异常", ex);
            }
        });
    }

    public void addXid(final InkeProtocol message) {
        try {
            final JSONObject json;
            final String headerInJson = message.headerInJson;
            if (TextUtils.isEmpty(headerInJson)) {
                json = new JSONObject();
            } else {
                json = new JSONObject(headerInJson);
            }
            // Example: with the counter at Integer.MAX_VALUE the increment wraps to
            // Integer.MIN_VALUE, so it is reset to 0 and incremented to 1, which keeps xids in
            // 1..Integer.MAX_VALUE.
            int xid = xidCounter.incrementAndGet();
            // 溢出后从头开始计数
            if (xid < 0) {
                xidCounter.getAndSet(0);
                xid = xidCounter.incrementAndGet();
            }
            json.put(XID, xid);
            message.headerInJson = json.toString();
        } catch (Exception ex) {
            ConnLogger.error("UniqueOutboundHandler", "添加xid发生异常", ex);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // max-id is added before xid, and each step re-parses the header the step before it wrote,
        // so both fields survive.
        if (msg instanceof InkeProtocol) {
            InkeProtocol message = (InkeProtocol) msg;
            addMaxId(message);
            addXid(message);
        }
        super.write(ctx, msg, promise);
    }

    /**
     * Static, so every sequencer in the process draws from one counter, and the first xid issued
     * is 1.
     */
    private static AtomicInteger xidCounter = new AtomicInteger(0);
    private static final String XID = "xid";

    private static final String MAX_ID = "max-id";
}
