/*
 * Immutable report of one handshake reply that HandshakeHandler posts to the connection: whether
 * the server answered with success, its result code, and the time since the request was last sent,
 * in ConnUtils.elapsedRealtime units.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

public final class HandshakeResult {
    /**
     * 握手是否成功
     */
    public final boolean success;
    /**
     * 服务器握手返回码
     */
    public final UInt16 resCode;
    /**
     * 握手请求耗时
     */
    public final long cost;

    public HandshakeResult(boolean isOk, UInt16 resCode, long cost) {
        this.success = isOk;
        this.resCode = resCode;
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "HandshakeResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                '}';
    }
}
