/*
 * Outbound Netty handler that encrypts the body of each InkeProtocol in place and then passes the
 * write on; other message types go through unchanged. It has to see packets before
 * InkeProtocolEncoder turns them into bytes. Because it turns text into body itself, the encoder's
 * text fallback never replaces the ciphertext.
 */
package com.wellara.luban.comm.conn.core.codec;

import android.text.TextUtils;

import com.annimon.stream.function.Function;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.manager.Connection;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.Arrays;
import java.util.List;

public class InkeProtocolEncryptHandler extends ChannelOutboundHandlerAdapter implements ProtocolHandler {
    private static final List<UInt16> skipCmds;
    private final Function<byte[], byte[]> encryptor;
    private final Connection errorHandler;

    public InkeProtocolEncryptHandler(Connection errorHandler, Function<byte[], byte[]> encryptor) {
        this.encryptor = encryptor;
        this.errorHandler = errorHandler;
    }

    private void encryptBody(InkeProtocol protocol) {
        if (skipCmds.contains(protocol.cmd)) {
            return;
        }
        // Text is converted to body bytes first, so packets that carry only text are encrypted
        // too.
        if (ConnUtils.isEmpty(protocol.body) && !TextUtils.isEmpty(protocol.text)) {
            protocol.body = ConnUtils.toUtf8Bytes(protocol.text);
        }
        if (ConnUtils.isEmpty(protocol.body)) {
            return;
        }
        try {
            protocol.body = this.encryptor.apply(protocol.body);
        } catch (Exception e) {
            ConnLogger.error("MsgEncrypt", "encrypt", e);
            this.errorHandler.dispatchEvent(new EncryptFailure(e, protocol));
            // Rethrowing skips super.write, so the packet is not passed on and the exception
            // propagates out of write.
            throw e;
        }
    }

    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof InkeProtocol) {
            this.encryptBody((InkeProtocol)msg);
        }

        super.write(ctx, msg, promise);
    }

    static {
        // Login, subscribe and sync-history packets go out with their body unencrypted.
        skipCmds = Arrays.asList(new UInt16[]{CommandCodes.CMD_LOGIN, CommandCodes.CMD_SUBSCRIBE, CommandCodes.CMD_SYNC_HISTORY});
    }

    public static class EncryptFailure {
        EncryptFailure(Throwable cause, InkeProtocol packet) {
        }
    }
}
