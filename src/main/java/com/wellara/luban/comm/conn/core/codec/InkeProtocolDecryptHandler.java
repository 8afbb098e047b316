/*
 * Inbound Netty handler that runs bodies through the supplied decryptor and stores the UTF-8
 * result in text, leaving body as received. Packets with an empty body or a command in skipCmds
 * pass through unchanged. On failure the error is logged and a DecryptFailure event goes to the
 * Connection; the packet is still forwarded with whatever text the earlier body decoder set.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.annimon.stream.function.Function;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.manager.Connection;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Arrays;
import java.util.List;

public class InkeProtocolDecryptHandler extends SimpleChannelInboundHandler<InkeProtocol> implements ProtocolHandler {
    private static final List<UInt16> skipCmds;
    private final Connection errorHandler;
    private final Function<byte[], byte[]> decryptor;

    public InkeProtocolDecryptHandler(Connection errorHandler, Function<byte[], byte[]> decryptor) {
        super(InkeProtocol.class);
        this.errorHandler = errorHandler;
        this.decryptor = decryptor;
    }

    protected void channelRead0(ChannelHandlerContext ctx, InkeProtocol msg) {
        this.decryptBody(msg);
        ctx.fireChannelRead(msg);
    }

    private void decryptBody(InkeProtocol protocol) {
        if (ConnUtils.isEmpty(protocol.body)) {
            return;
        }
        if (skipCmds.contains(protocol.cmd)) {
            return;
        }
        try {
            protocol.text = ConnUtils.decodeUtf8(this.decryptor.apply(protocol.body));
        } catch (Exception e) {
            ConnLogger.error("MsgDecrypt", "decrypt failed", e);
            this.errorHandler.dispatchEvent(new DecryptFailure(e, protocol));
        }
    }

    static {
        // Login, kick and subscribe bodies are not decrypted; kick bodies are the gzip ones that
        // InkeProtocolBodyDecoder handles.
        skipCmds = Arrays.asList(new UInt16[]{CommandCodes.CMD_LOGIN, CommandCodes.CMD_KICK, CommandCodes.CMD_SUBSCRIBE});
    }

    /**
     * Event passed to Connection.dispatchEvent, carrying the decrypt exception and the affected
     * packet.
     */
    public static class DecryptFailure {
        public final Throwable cause;
        public final InkeProtocol packet;

        DecryptFailure(Throwable cause, InkeProtocol packet) {
            this.cause = cause;
            this.packet = packet;
        }
    }
}
