/*
 * Runs the key exchange that secures the connection, then encrypts and decrypts payloads with the
 * key it yields. doHandshake builds an RSA-protected request carrying a fresh nonce, sends it and
 * arms a timeout that posts a TimeoutEvent. dispatch routes each reply: a handshake reply cancels
 * the timeout, resets the backoff, RC4-decrypts the body with the nonce to get the server's
 * session key, and posts a HandshakeResult. Server codes for an expired RSA key, a server restart
 * or an expired RC4 key start a new handshake through the backoff policy. Until a handshake
 * succeeds, encrypt and decrypt return their input unchanged.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import android.text.TextUtils;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.BackoffPolicy;
import com.wellara.luban.comm.conn.core.backoff.DelayedTaskRunner;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.crypto.EncryptionCodec;
import com.wellara.luban.comm.conn.core.crypto.Rc4Cipher;
import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 握手
 */
public class HandshakeHandler {
    private final UInt16 handshakeCode;
    private final ConnManager connection;
    private final ConnConfig sdk;
    /**
     * Spaces out handshakes started through reHandshake; it is reset when a handshake reply
     * arrives or cancel is called.
     */
    private final BackoffPolicy retryPolicy = new BackoffPolicy(400, 1.5f, 2000);
    /**
     * Fires once per handshake after the configured handshake timeout in milliseconds, unless a
     * reply or cancel stops it first.
     */
    private final DelayedTaskRunner timer;
    private volatile long handshakeStartTime;
    /**
     * Nonce of the most recent request; replies are RC4-decrypted with it, so a newer request
     * replaces the key used for any reply still in flight.
     */
    private volatile String nonce;
    /**
     * Session codec built from the server's key; it is null until the first successful handshake.
     */
    private volatile EncryptionCodec cipher;

    public HandshakeHandler(ConnManager connection, UInt16 handshakeCode) {
        this.handshakeStartTime = ConnUtils.elapsedRealtime();
        this.nonce = "";
        this.connection = connection;
        this.handshakeCode = handshakeCode;
        this.sdk = ConnConfigStore.getRequiredConfig();
        this.timer = new DelayedTaskRunner(this.sdk.getScheduler(), this.sdk.getHandshakeTimeout(), TimeUnit.MILLISECONDS);
    }


    private void logHandshakeFailure(InkeProtocol response) {
        ConnLogger.warn("Handshake", "on handshake failed, retry: " + response.rescode);
    }

    /**
     * Timer and backoff are cleared before the reply is judged, so a failed reply also ends the
     * timeout; the result is posted either way, unless applyServerKey throws first.
     */
    private void onHandshakeResponse(InkeProtocol response) {
        ConnLogger.info("Handshake", "handshake response: " + response);
        // 收到回包，重置重试策略并取消超时任务
        retryPolicy.reset();
        timer.cancel();

        if (ConnUtils.isSuccess(response)) {
            applyServerKey(response);
        } else {
            logHandshakeFailure(response);
        }
        // Measured from the last doHandshake call, so only the latest attempt counts.
        long cost = ConnUtils.elapsedRealtime() - handshakeStartTime;
        connection.sendMessage(new HandshakeResult(ConnUtils.isSuccess(response), response.rescode, cost));
    }

    private void applyServerKey(InkeProtocol response) {
        // The body is RC4-decrypted with the request's nonce and read as UTF-8 JSON; a body
        // without a "key" field makes parse throw.
        String decrypt = ConnUtils.decodeUtf8(Rc4Cipher.crypt(response.body, this.nonce));
        HandshakeResponse handshake = HandshakeResponse.parse(decrypt);

        // 使用服务器分配的密钥来初始化加解密器
        this.cipher = new EncryptionCodec(handshake.key);
    }

    /**
     * Stores the RSA public key the server sent, decrypted like a handshake reply, then retries so
     * the next request carries the new key's id and is encrypted with it.
     */
    private void renewRsaKey(InkeProtocol response) {
        String newKey = ConnUtils.decodeUtf8(Rc4Cipher.crypt(response.body, this.nonce));
        ConnLogger.warn("Handshake", "rsa key 过期, new key: " + newKey);
        RsaKey rsaKey = RsaKey.fromJson(newKey);
        sdk.getRsaManager().setRsaKey(rsaKey);
        reHandshake("rsa key expired", RequestCallback.EMPTY);
    }

    public void dispatch(InkeProtocol response) {
        // The command check comes first, so a handshake reply is always handled as one whatever
        // its rescode; other packets are looked at only for the three rescodes below and otherwise
        // ignored.
        if (response.cmd.equals(this.handshakeCode)) {
            onHandshakeResponse(response);
            return;
        }
        // RSA 公钥过期，更新公钥后重新握手
        if (response.rescode.equals(ActionCodes.ACTION_RSA_KEY_EXPIRED)) {
            this.renewRsaKey(response);
            return;
        }
        // 服务端重启，重新握手
        if (response.rescode.equals(ActionCodes.ACTION_SERVER_RESTART)) {
            reHandshake("server reboot", RequestCallback.EMPTY);
            return;
        }
        // RC4 密钥过期，重新握手
        if (response.rescode.equals(ActionCodes.ACTION_RC4_KEY_EXPIRED)) {
            reHandshake("rc4 expired", RequestCallback.EMPTY);
        }
    }

    private InkeProtocol buildHandshakeRequest() {
        InkeProtocol packet = this.connection.buildPacket(this.handshakeCode);
        // 为长链接服务添加 re-ack 标识
        addReAckFlag(packet);

        // The request signs the value from connection.getUser() as its timestamp, and its fresh
        // nonce is kept so the reply can be decrypted.
        HandshakeRequest request = new HandshakeRequest(this.connection.getUser(), this.sdk);
        this.nonce = request.nonce;
        // The request is serialized into a temporary heap buffer and copied into a byte array for
        // the body; the buffer is released in finally even if writing or RSA encryption throws.
        ByteBuf buf = Unpooled.buffer();
        try {
            request.writeTo(buf);

            int length = buf.readableBytes();

            byte[] body = new byte[length];

            buf.readBytes(body);
            packet.body = body;
            packet.bodyLength = UInt16.of(length);


        } finally {
            buf.clear();
            ReferenceCountUtil.release(buf);
        }
        return packet;
    }


    /**
     * Stops the pending timeout and resets the backoff, so the next reHandshake starts from a
     * reset policy.
     */
    public void cancel() {
        this.timer.cancel();
        this.retryPolicy.reset();
    }

    /**
     * 添加二次回执标识
     */
    private void addReAckFlag(InkeProtocol packet) {

        // An existing JSON header keeps its fields and gains "re-ack": "true", and an empty or
        // null header starts from an empty object. Invalid JSON is logged and the header is left
        // as it was, since it is reassigned only after the put succeeds.
        try {
            JSONObject newHeader;
            String headerInJson = packet.headerInJson;
            if (TextUtils.isEmpty(headerInJson)) {
                newHeader = new JSONObject();
            } else {
                newHeader = new JSONObject(headerInJson);
            }
            newHeader.put("re-ack", "true");
            packet.headerInJson = newHeader.toString();
        } catch (Exception e) {
            ConnLogger.error("Handshake", "添加re-ack发生异常", e);
        }
    }

    public void reHandshake(String reason, final RequestCallback callback2) {
        ConnLogger.info("Handshake", "reHandshake for reason: " + reason);
        // A null callback becomes RequestCallback.EMPTY, so doHandshake always gets a receiver on
        // this path; the handshake itself runs through retryPolicy.throttle on the shared
        // scheduler.
        final RequestCallback callback = callback2 == null ? RequestCallback.EMPTY : callback2;
        this.retryPolicy.throttle(sdk.getScheduler(), () -> HandshakeHandler.this.doHandshake(callback));
    }


    public byte[] decrypt(byte[] data) {
        // The volatile field is read once, so a handshake that replaces the codec cannot switch
        // keys partway through this call; with no codec yet the data is returned as is.
        EncryptionCodec cipher = this.cipher;
        if (cipher != null) {
            return cipher.decrypt(data);
        }
        return data;
    }

    public void doHandshake(final RequestCallback callback) {
        this.handshakeStartTime = ConnUtils.elapsedRealtime();
        ConnLogger.info("Handshake", "handshake");
        InkeProtocol handshake = this.buildHandshakeRequest();
        connection.send(handshake, new RequestCallback() {
            @Override
            public void onFail(int code, Throwable error, JSONObject response) {
                ConnLogger.error("Handshake", "send handshake request fail, code:" + code, error);
                // These null checks matter only for direct callers, because reHandshake never
                // passes null.
                if (callback != null) {
                    callback.onFail(code, error, response);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                ConnLogger.info("Handshake", "send handshake request success");
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
        // Armed after the send is issued; if no handshake reply or cancel stops it, a TimeoutEvent
        // of type 0 carrying the timer's delay is posted to the connection.
        this.timer.schedule(() -> {
            TimeoutEvent timeout = new TimeoutEvent(0, HandshakeHandler.this.timer.getDelayMillis());
            HandshakeHandler.this.connection.sendMessage(timeout);
        });
    }

    public byte[] encrypt(byte[] data) {
        // Uses the same single read as decrypt, and outgoing data stays plain until a handshake
        // has succeeded.
        EncryptionCodec cipher = this.cipher;
        if (cipher != null) {
            return cipher.encrypt(data);
        }
        return data;
    }
}
