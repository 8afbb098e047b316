/*
 * Outbound Netty encoder that writes each InkeProtocol into a new heap ByteBuf in field order.
 * When the body or header byte array is empty, it fills it from the string form. bodyLength and
 * headLen are rewritten from the arrays actually written, so values set by the caller are ignored.
 */
package com.wellara.luban.comm.conn.core.codec;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.ByteFlags;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

public class InkeProtocolEncoder extends MessageToMessageEncoder<InkeProtocol> implements ProtocolHandler {

    public InkeProtocolEncoder() {
        super(InkeProtocol.class);
    }

    protected void encode(ChannelHandlerContext ctx, InkeProtocol msg, List<Object> out) {
        out.add(toBuffer(msg));
    }

    /**
     * 按照以下默认顺序填充
     */
    public ByteBuf toBuffer(InkeProtocol pck) {
        // totalLength only sets the starting capacity, computed from lengths before the text
        // fallback below; the unpooled heap buffer grows if more is written.
        ByteBuf buf = Unpooled.buffer(pck.totalLength());

        pck.mark.write(buf);
        pck.version.write(buf);
        pck.basic.write(buf);

        pck.cmd.write(buf);
        pck.seq.write(buf);
        pck.uid.write(buf);
        pck.session.write(buf);

        pck.rescode.write(buf);

        // A non-empty body wins over text. For example, text "hi" with an empty body becomes a
        // 2-byte body with bodyLength 2, and the packet object keeps that body.
        if (ConnUtils.isEmpty(pck.body) && !TextUtils.isEmpty(pck.text)) {
            pck.body = ConnUtils.toUtf8Bytes(pck.text);
        }
        (pck.bodyLength = UInt16.of(pck.body.length)).write(buf);
        buf.writeBytes(pck.body);

        // Without the high bit, neither headLen nor header bytes are written, which matches the
        // frame decoder's check of the same bit.
        if (ByteFlags.hasHighBit(pck.mark.toInt())) {
            if (ConnUtils.isEmpty(pck.header) && !TextUtils.isEmpty(pck.headerInJson)) {
                pck.header = ConnUtils.toUtf8Bytes(pck.headerInJson);
            }
            (pck.headLen = UInt32.of(pck.header.length)).write(buf);
            buf.writeBytes(pck.header);
        }

        return buf;
    }
}
