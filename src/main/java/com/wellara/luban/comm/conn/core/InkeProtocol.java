/*
 * Mutable in-memory form of one wire packet. The decoder, encoder and the body, decrypt and
 * encrypt handlers each read or overwrite its fields in place. On the wire it is twenty bytes of
 * unsigned fields in declaration order, from mark through bodyLength, then the body. When mark has
 * its high bit set, a four-byte headLen and that many header bytes follow. text and headerInJson
 * hold UTF-8 string forms of body and header.
 */
package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.constant.ByteFlags;
import com.wellara.luban.comm.conn.core.constant.DefaultCodes;
import com.wellara.luban.comm.conn.core.constant.ProtocolStates;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt32;
import com.wellara.luban.comm.conn.core.unsigned.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.nio.charset.Charset;

public final class InkeProtocol {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static final byte[] EMPTY_BYTES = new byte[0];
    public UInt8 mark;
    public UInt16 version;
    public UInt8 basic;
    public UInt16 cmd;
    public UInt16 seq;
    public UInt32 uid;
    public UInt32 session;
    public UInt16 rescode;
    public UInt16 bodyLength;
    public byte[] body;
    public UInt32 headLen;
    public byte[] header;
    public String text;
    public String headerInJson;

    public InkeProtocol() {
        // The default mark has the high bit set, so a new packet is encoded with the header
        // section. cmd, seq, uid and session stay null and must be assigned before
        // InkeProtocolEncoder.toBuffer, which calls write on each of them.
        this.mark = ByteFlags.FLAG_HIGH_BIT;
        this.version = DefaultCodes.VERSION;
        this.basic = ProtocolStates.BASIC_NONE;
        this.cmd = null;
        this.seq = null;
        this.uid = null;
        this.session = null;
        this.rescode = UInt16.of(0);
        this.bodyLength = UInt16.of(0);
        this.body = EMPTY_BYTES;
        this.headLen = UInt32.of(0L);
        this.header = EMPTY_BYTES;
        this.text = "";
        this.headerInJson = "";
    }

    public int totalLength() {
        // 24 is the 20 fixed bytes plus the 4-byte headLen field, which is counted even when mark
        // lacks the high bit. For example, a 10-byte body with a 5-byte header gives 39.
        return this.bodyLength.toInt() + 24 + this.headLen.value;
    }

    /**
     * Passes only when the arrays match their declared lengths, so run it after body and header
     * are filled.
     */
    public void validate() {
        ConnUtils.checkState(this.bodyLength.toInt() >= 0);
        ConnUtils.checkState(this.body.length == this.bodyLength.toInt());
        ConnUtils.checkArgument(this.headLen.toLong() >= 0L);
        ConnUtils.checkArgument(this.header.length == this.headLen.toLong());
    }

    public String toString() {
        return "InkeProtocol{mark=" + this.mark + ", version=" + this.version + ", basic=" + this.basic + ", cmd=" + this.cmd + ", seq=" + this.seq + ", uid=" + this.uid + ", session=" + this.session + ", rescode=" + this.rescode + ", bodyLength=" + this.bodyLength + ", headLen=" + this.headLen + ", text='" + this.text + '\'' + ", headerInJson='" + this.headerInJson + '\'' + '}';
    }
}
