/*
 * Declares the callbacks that a network call reports through: call start, end and failure, DNS
 * lookup, connection setup including the TLS handshake, and connection acquisition and release. It
 * also covers request and response headers and bodies, plus retry, cancel and free-form message
 * events. Every method takes the okhttp3 Call it belongs to, and the nested Factory hands out one
 * listener per call.
 */
package app.net.events;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Listener for the events of a network call.
 */
public interface CallEventListener {

    /* ******************** callback methods ******************** */

    void callStart(Call call);

    void dnsStart(Call call, String hostname);

    /**
     * 发送数据包
     * @param length 包大小
     */
    void requestBodyEnd(Call call, long length);

    void callFailed(Call call, IOException io);

    /**
     * 回调发送消息
     */
    void onCallMessage(Call call, String msg);

    /**
     * 回调DNS解析结果
     * @param hostname 域名
     * @param result 解析结果
     */
    void dnsEnd(Call call, String hostname, List<InetAddress> result);

    /**
     * Receives the socket address and proxy being tried; connectEnd and connectFailed report the
     * same pair with the protocol, and connectFailed also gets the error.
     */
    void connectStart(Call call, InetSocketAddress isa, Proxy proxy);

    void secureConnectStart(Call call);

    void secureConnectEnd(Call call, Handshake handshake);

    /**
     * 回调连接成功
     */
    void connectEnd(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol);

    /**
     * 回调连接失败
     * @param e 错误
     */
    void connectFailed(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol, IOException e);

    void connectionAcquired(Call call, Connection connection);

    void connectionReleased(Call call, Connection connection);

    /**
     * 回调请求头
     */
    void requestHeadersEnd(Call call, Request requestHeaders);

    /**
     * 回调响应头
     */
    void responseHeadersEnd(Call call, Response responseHeaders);

    /**
     * 请求开始
     */
    void requestHeadersStart(Call call);

    void requestBodyStart(Call call);

    void responseBodyEnd(Call call, long byteCount);

    /**
     * 回调响应开始
     */
    void responseHeadersStart(Call call);

    void responseBodyStart(Call call);

    /**
     * 回调请求结束
     */
    void callEnd(Call call);


    void onRetry(Call call);

    void onCancel(Call call);

    /**
     * Creates the listener for a single call, so any per-call state can live in the returned
     * object.
     */
    interface Factory {

        CallEventListener createListener(Call call);
    }

}
