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

    void onCallStart(Call call);

    /**
     * 发送数据包
     * @param length 包大小
     */
    void onBytesTransferred(Call call, long length);

    /**
     * Reported when the call ends with an I/O error; the exception is passed through unchanged.
     */
    void onCallFailed(Call call, IOException io);

    /**
     * 回调发送消息
     */
    void onCallMessage(Call call, String msg);

    /**
     * 回调DNS解析结果
     * @param hostname 域名
     * @param result 解析结果
     */
    void onDnsResolved(Call call, String hostname, List<InetAddress> result);

    /**
     * Fired before each connect attempt, so it may repeat for one call when several addresses or
     * routes are tried.
     */
    void onConnectStart(Call call, InetSocketAddress isa, Proxy proxy);

    /**
     * 回调连接成功
     */
    void onConnected(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol);

    /**
     * 回调连接失败
     * @param e 错误
     */
    void onConnectFailed(Call call, InetSocketAddress isa, Proxy proxy, Protocol protocol, IOException e);

    /**
     * Acquired and released events bracket the use of a pooled connection by this call.
     */
    void onConnectionAcquired(Call call, Connection connection);

    /**
     * Receives the handshake rather than the connection, so only TLS details are available at
     * release time.
     */
    void onConnectionReleased(Call call, Handshake connection);

    /**
     * 回调请求头
     */
    void onRequestHeaders(Call call, Request requestHeaders);

    /**
     * 回调响应头
     */
    void onResponseHeaders(Call call, Response responseHeaders);

    /**
     * 请求开始
     */
    void onRequestStart(Call call);

    /**
     * 连接关闭
     */
    void onConnectionClosed(Call call, Connection connection);

    void onRequestBytes(Call call, long l);

    /**
     * 回调响应开始
     */
    void onResponseStart(Call call);

    void onResponseEnd(Call call);

    /**
     * 回调请求结束
     */
    void onCallEnd(Call call);


    /**
     * Retries and cancels are reported separately from failure, so a cancelled call need not also
     * reach onCallFailed.
     */
    void onRetry(Call call);

    void onCancel(Call call);

    /**
     * One listener is created per call, so a listener may keep per-call state without sharing it.
     */
    interface Factory {

        CallEventListener createListener(Call call);
    }

}
