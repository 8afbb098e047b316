/*
 * Inbound Netty handler that fills InkeProtocol.text from the raw body and then forwards the same
 * packet. Commands in compressCmds are gunzipped before UTF-8 decoding; all other commands are
 * decoded directly. If decompression fails, the error is logged and a BodyDecodeFailure event goes
 * to the Connection, but the packet is still forwarded with its text unchanged.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;
import com.wellara.luban.comm.conn.core.util.GzipUtils;

import app.conn.manager.Connection;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Arrays;
import java.util.List;

public class InkeProtocolBodyDecoder extends SimpleChannelInboundHandler<InkeProtocol> implements ProtocolHandler {
    private static final List<UInt16> compressCmds;
    private final Connection errorHandler;

    public InkeProtocolBodyDecoder(Connection errorHandler) {
        super(InkeProtocol.class);
        this.errorHandler = errorHandler;
    }

    protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
        this.decodeBody(msg);
        ctx.fireChannelRead(msg);
    }

    public void decodeBody(InkeProtocol pck) {
        // An empty body leaves text as the empty string set by the constructor.
        if (ConnUtils.isEmpty(pck.body)) {
            return;
        }
        if (compressCmds.contains(pck.cmd)) {
            try {
                byte[] jsonBytes = GzipUtils.gunzip(pck.body);
                pck.text = ConnUtils.decodeUtf8(jsonBytes);
            } catch (Exception e) {
                ConnLogger.error("MsgBodyDecoder", "解压消息体失败: " + pck, e);
                this.errorHandler.dispatchEvent(new BodyDecodeFailure(e, pck));
            }
        } else {
            // Plain bodies; the decrypt handler later overwrites the text of encrypted commands
            pck.text = ConnUtils.decodeUtf8(pck.body);
        }
    }

    static {
        // Only CMD_KICK bodies are gunzipped; contains matches pck.cmd against this list by
        // equals.
        compressCmds = Arrays.asList(new UInt16[]{CommandCodes.CMD_KICK});
    }

    /**
     * Event passed to Connection.dispatchEvent, carrying the exception and the packet whose body
     * could not be decompressed.
     */
    public static class BodyDecodeFailure {
        public final Exception cause;
        public final InkeProtocol packet;

        BodyDecodeFailure(Exception cause, InkeProtocol packet) {
            this.cause = cause;
            this.packet = packet;
        }
    }
}
