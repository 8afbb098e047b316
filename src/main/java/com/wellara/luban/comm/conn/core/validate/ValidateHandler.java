/*
 * Answers the server's identity check. When a CMD_VALIDATE packet arrives, the packet text is
 * parsed into an AuthCrypto, and a reply with the current user's uid and a signature from
 * ConnConfig.sign is built and sent as a CMD_VALIDATE_REPLY bus request. An incoming
 * CMD_VALIDATE_REPLY is only logged. Exceptions raised while parsing, building or sending are
 * caught and logged, so they never leave onPacketReceived. Connection state callbacks are
 * forwarded unchanged to ConnStateEvents.
 */
package com.wellara.luban.comm.conn.core.validate;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.constant.CommandCodes;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import app.conn.core.ConnConfig;
import app.conn.manager.RequestCallback;
import app.conn.manager.ConnManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应服务端发起的身份验证
 */
public class ValidateHandler implements ConnStateCallback {

    /**
     * Used both to send the reply and to read the uid that goes into it.
     */
    private final ConnManager sender;
    private final ConnConfig signer;

    public ValidateHandler(ConnManager sender, ConnConfig signer) {
        this.sender = sender;
        this.signer = signer;
    }

    /**
     * The AtomicReference lets the lambda hand back its result, and compareAndSet keeps the first
     * parsed value if the callback runs more than once. A null result is rejected by
     * checkStateWithMessage before it is used.
     */
    private AuthCrypto parseCrypto(InkeProtocol protocol){
        final AtomicReference<AuthCrypto> authCrypto = new AtomicReference<>(null);
        ConnUtils.parseJson(protocol.text, json -> authCrypto.compareAndSet(null, AuthCrypto.fromJson(json)));
        final AuthCrypto crypto = authCrypto.get();
        ConnUtils.checkStateWithMessage(crypto != null, "解析crypto失败");
        return crypto;
    }

    /**
     * A failure in any step is caught below and logged, and no reply is sent.
     */
    private void sendValidateResponse(InkeProtocol protocol) {
        try {
            final AuthCrypto crypto = parseCrypto(protocol);
            final JSONObject json = buildResponse(crypto);
            // The reply goes out as CMD_VALIDATE_REPLY. Both callbacks only log.
            sender.sendBusRequest(CommandCodes.CMD_VALIDATE_REPLY, json, new RequestCallback() {
                @Override
                public void onFail(int i, Throwable throwable, JSONObject jsonObject) {
                    ConnLogger.error("Validate", "身份验证回执消息发送失败:" + i, throwable);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    ConnLogger.info("Validate", "身份验证回执消息发送成功");
                }
            });
        } catch (Exception e) {
            ConnLogger.error("Validate", "responseValidate", e);
        }
    }

    @Override
    public void onPacketReceived(final InkeProtocol protocol) {

        // CMD_VALIDATE is the server's challenge and gets a signed reply. CMD_VALIDATE_REPLY carries the verdict
        // and is only logged. Other cmds are ignored.
        if (CommandCodes.CMD_VALIDATE.equals(protocol.cmd)) {
            ConnLogger.info("Validate", "服务端发起身份验证");
            sendValidateResponse(protocol);
            return;
        }

        if (CommandCodes.CMD_VALIDATE_REPLY.equals(protocol.cmd)) {
            ConnLogger.info("Validate", "接收到服务器身份验证结果: " + protocol);
            return;
        }
    }

    /**
     * put can throw JSONException, which sendValidateResponse catches along with parse errors.
     */
    private JSONObject buildResponse(AuthCrypto crypto) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("uid", sender.getUser().value);
        json.put("sign", signer.sign(crypto));
        return json;
    }

    /**
     * This and the remaining state callbacks only forward through ConnStateEvents.
     */
    @Override
    public void onShutdown() {
        ConnStateEvents.fireShutdown(this);
    }

    @Override
    public void onConnectCanceled(HostPort hostPort, long cost)  {
        ConnStateEvents.fireConnectCanceled(this, hostPort, cost);
    }

    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    @Override
    public void onChannelInActive() {
        ConnStateEvents.fireChannelInactive(this);
    }

    @Override
    public void onConnectFailed(Throwable th, long time) {
        ConnStateEvents.fireConnectFailed(this, th, time);
    }

    @Override
    public void onConnectSuccess(HostPort address, long time) {
        ConnStateEvents.fireConnectSuccess(this, address, time);
    }

    @Override
    public void onExceptionCaught(Throwable t) {
        ConnStateEvents.fireExceptionCaught(this, t);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }

    @Override
    public void onUserEvent(Object event) {
        ConnStateEvents.fireUserEvent(this, event);
    }

}
