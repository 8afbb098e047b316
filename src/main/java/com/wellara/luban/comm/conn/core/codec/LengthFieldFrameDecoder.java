/*
 * Splits an accumulated byte stream into whole packet frames sized by one or two length fields. A
 * frame is headerLength fixed bytes, a lengthFieldLength length field, and that many payload
 * bytes. When the first byte has its high bit set, an extraLengthFieldLength field and that many
 * more bytes follow. Subclasses override decode(ctx, in) to turn the returned retained slice into
 * a message, and they must release the slice.
 */
package com.wellara.luban.comm.conn.core.codec;

import com.wellara.luban.comm.conn.core.constant.ByteFlags;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.nio.ByteOrder;
import java.util.List;

public abstract class LengthFieldFrameDecoder extends ByteToMessageDecoder {
    private final ByteOrder byteOrder;
    private final int headerLength;
    private final int lengthFieldLength;
    private final int extraLengthFieldLength;

    public LengthFieldFrameDecoder(ByteOrder byteOrder, int headerLength, int lengthFieldLength, int extraLengthFieldLength) {
        this.byteOrder = byteOrder;
        this.headerLength = headerLength;
        this.lengthFieldLength = lengthFieldLength;
        this.extraLengthFieldLength = extraLengthFieldLength;
    }

    /**
     * Peeks at the first byte without moving the reader index; decode calls it only after
     * confirming that one byte is readable.
     */
    private boolean hasExtraHeader(ByteBuf src) {
        byte mark = src.getByte(src.readerIndex());
        return ByteFlags.hasHighBit(mark);
    }

    /**
     * Produces at most one frame per call; ByteToMessageDecoder calls again while bytes remain and
     * output keeps coming.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        Object decoded = this.decode(ctx, in);
        if (decoded != null) {
            out.add(decoded);
        }

    }

    private int readLength(ByteBuf buf, int offset, int length) {
        // order returns a view in the requested byte order and leaves the original buffer's order
        // alone.
        ByteBuf localByteBuf = buf.order(this.byteOrder);
        long frameLength;
        int frameLengthInt;
        switch(length) {
            case 1:
                frameLengthInt = localByteBuf.getUnsignedByte(offset);
                frameLength = (long)frameLengthInt;
                break;
            case 2:
                frameLengthInt = localByteBuf.getUnsignedShort(offset);
                frameLength = (long)frameLengthInt;
                break;
            case 3:
                frameLengthInt = localByteBuf.getUnsignedMedium(offset);
                frameLength = (long)frameLengthInt;
                break;
            case 4:
                frameLength = localByteBuf.getUnsignedInt(offset);
                break;
            case 5:
            case 6:
            case 7:
            default:
                throw new DecoderException("unsupported lengthFieldLength: " + this.lengthFieldLength + " (expected: 1, 2, 3, 4, or 8)");
            case 8:
                frameLength = localByteBuf.getLong(offset);
                break;
        }

        // Rejects lengths that do not fit in an int; only 4-byte and 8-byte fields can exceed that
        // limit.
        if (frameLength > 2147483647L) {
            throw new CorruptedFrameException("too long len: " + frameLength + ", exceed" + Integer.MAX_VALUE);
        } else {
            return (int)frameLength;
        }
    }

    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if (in.readableBytes() < 1) {
            return null;
        }
        boolean hasExtra = hasExtraHeader(in);
        int lengthFieldOffset = this.headerLength;
        // Returning null without moving the reader index keeps the bytes in the cumulation buffer
        // for the next attempt.
        if (in.readableBytes() < lengthFieldOffset + this.lengthFieldLength) {
            return null;
        }
        int partLen = readLength(in, in.readerIndex() + lengthFieldOffset, this.lengthFieldLength);
        int frameLength = lengthFieldOffset + this.lengthFieldLength + partLen;

        // Example with 18, 2 and 4: a body length of 10 gives 30 bytes. Then 34 bytes must be
        // readable to read the extra length, and an extra length of 5 makes the frame 39 bytes.
        if (hasExtra) {
            if (in.readableBytes() < frameLength + this.extraLengthFieldLength) {
                return null;
            }
            int partExtraLen = readLength(in, in.readerIndex() + frameLength, this.extraLengthFieldLength);
            frameLength += this.extraLengthFieldLength + partExtraLen;
        }
        if (in.readableBytes() < frameLength) {
            return null;
        }
        // 从流中取出一定的长度, 叫做一帧
        int readerIndex = in.readerIndex();
        // retainedSlice shares memory with the cumulation buffer and raises its reference count,
        // so the frame stays valid after the input is compacted. Advancing the reader index then
        // consumes exactly one frame.
        ByteBuf src = in.retainedSlice(readerIndex, frameLength);
        in.readerIndex(readerIndex + frameLength);
        return src;
    }
}
