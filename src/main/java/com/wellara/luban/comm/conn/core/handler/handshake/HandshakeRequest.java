/*
 * Builds and serializes the handshake request body: a plain version and public-key id, followed by
 * an RSA-encrypted block holding a signed timestamp and a random nonce. The constructor fixes
 * every field, including the nonce that HandshakeHandler reads back to decrypt the reply. writeTo
 * then only serializes those fields.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.unsigned.UInt64;
import com.wellara.luban.comm.conn.core.unsigned.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.Locale;

class HandshakeRequest {
    private static final UInt16 DEFAULT_VERSION = UInt16.of(1);
    private static final Charset UTF8 = Charset.forName("utf-8");
    private ConnConfig sdk;
    private UInt16 version = DEFAULT_VERSION;
    private UInt8 publicKey;
    private UInt16 signLength;
    private byte[] signBytes;
    /**
     * Package-visible so the handler can reuse it as the RC4 key for the reply.
     */
    String nonce;
    private UInt16 nonceLength;
    private byte[] nonceBytes;

    /**
     * 握手消息体
     * <table border="1">
     * <tr><td>版本号</td><td>固定为 1</td></tr>
     * <tr><td>公钥ID</td><td>使用的公钥版本号</td></tr>
     * <tr><td>签名信息</td><td>长度字段+字符数组, 签名算法: md5({timestamp}::{appsecret}).toLowerCase()</td></tr>
     * <tr><td>instanceid</td><td>长度字段+字符数组, 随机生成</td></tr>
     * </table>
     * 注：字符数组为长度字段, 后面紧跟字符内容[UTF8字符集]；签名信息和 instanceid 经 RSA 加密
     */
    HandshakeRequest(UInt64 timestamp, ConnConfig sdk) {
        this.sdk = sdk;
        // The key id comes from the current RSA key at construction, while writeTo encrypts
        // through the manager at the time it is called.
        this.publicKey = UInt8.of(sdk.getRsaManager().getRsaKey().publicId);
        this.nonce = ConnUtils.randomString(8);
        this.nonceBytes = this.nonce.getBytes(UTF8);
        this.nonceLength = UInt16.of(nonceBytes.length);
        this.signBytes = signTimestamp(timestamp.value).getBytes(UTF8);
        this.signLength = UInt16.of(signBytes.length);
    }

    private static String signTimestamp(long timestamp) {
        // Lowercase hex MD5 of the decimal timestamp joined by "::" to a fixed string;
        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        return ConnUtils.md5Hex(String.valueOf(timestamp) + "::APP_SECRET_PLACEHOLDER").toLowerCase(Locale.ENGLISH);
    }


    void writeTo(ByteBuf buffer) {

        this.version.write(buffer);
        this.publicKey.write(buffer);

        // Capacity covers two 2-byte length fields plus both payloads; with a 32-character digest
        // and an 8-byte nonce this is 2 + 32 + 2 + 8 = 44 bytes before encryption.
        ByteBuf buf = Unpooled.buffer(2 + 2 + signBytes.length + nonceBytes.length);

        try {
            // 签名
            signLength.write(buf);
            buf.writeBytes(signBytes);

            // instanceid
            nonceLength.write(buf);
            buf.writeBytes(nonceBytes);

            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            //用RSA加密
            byte[] encrypted = sdk.getRsaManager().encrypt(bytes);
            buffer.writeBytes(encrypted);

        } finally {
            // The temporary buffer is released even if RSA encryption throws.
            buf.clear();
            ReferenceCountUtil.release(buf);
        }
    }
}
