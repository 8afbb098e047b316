/*
 * Turns one length-delimited frame into an InkeProtocol. The inherited LengthFieldFrameDecoder
 * cuts out a whole frame from the 2-byte body length and, when the mark's high bit is set, a
 * 4-byte header length after the body. This class then parses the frame field by field, releases
 * the frame buffer, and validates the packet if asked to.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.ByteFlags;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.unsigned.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.ByteOrder;

public class InkeProtocolDecoder extends LengthFieldFrameDecoder implements ProtocolHandler {
    private final boolean checkOnDecode;

    public InkeProtocolDecoder(boolean checkOnDecode) {
        // 18 is mark(1) + version(2) + basic(1) + cmd(2) + seq(2) + uid(4) + session(4) +
        // rescode(2), the bytes that come before the bodyLength field.
        super(ByteOrder.BIG_ENDIAN, 18, 2, 4);
        this.checkOnDecode = checkOnDecode;
    }

    private InkeProtocol readProtocol(ByteBuf src) throws IOException {
        InkeProtocol inkeProtocol = new InkeProtocol();
        UInt8 mark = (inkeProtocol.mark = UInt8.read(src));
        inkeProtocol.version = UInt16.read(src);
        inkeProtocol.basic = UInt8.read(src);
        inkeProtocol.cmd = UInt16.read(src);
        inkeProtocol.seq = UInt16.read(src);
        inkeProtocol.uid = UInt32.read(src);
        inkeProtocol.session = UInt32.read(src);
        inkeProtocol.rescode = UInt16.read(src);
        inkeProtocol.bodyLength = UInt16.read(src);
        byte[] bodyBytes = new byte[inkeProtocol.bodyLength.toInt()];
        src.readBytes(bodyBytes);
        inkeProtocol.body = bodyBytes;
        // This matches the high-bit test the frame decoder used when it included the header bytes
        // in the frame.
        if (ByteFlags.hasHighBit(mark.toInt())) {
            inkeProtocol.headLen = UInt32.read(src);
            // slice leaves the reader index where it is, and copying into headerBytes keeps the
            // packet independent of the frame buffer, which is released in decode.
            ByteBuf dcHeader = src.slice(src.readerIndex(), inkeProtocol.headLen.value);
            byte[] headerBytes = new byte[dcHeader.readableBytes()];
            dcHeader.readBytes(headerBytes);
            inkeProtocol.header = headerBytes;
            inkeProtocol.headerInJson = ConnUtils.decodeUtf8(headerBytes);
        }

        return inkeProtocol;
    }

    @Override
    public InkeProtocol decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // Returns null while the frame is still incomplete, which tells Netty to wait for more
        // bytes.
        ByteBuf decoded = (ByteBuf) super.decode(ctx, in);
        if (decoded == null) {
            return null;
        }
        InkeProtocol protocol;
        try {
            protocol = readProtocol(decoded);
        } finally {
            // The frame is a retained slice, so releasing it in finally balances that retain even
            // when parsing throws.
            ReferenceCountUtil.release(decoded);
        }
        // validate only inspects the copied arrays, so running it after the release is fine.
        if (this.checkOnDecode)
            protocol.validate();

        return protocol;

    }
}
