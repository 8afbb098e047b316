package com.wellara.core.network.api;

import okhttp3.Headers;

/**
 * 网络请求的结果回调，重定义结果数据
 */
public interface NetworkCallbackV2<T> {
    /**
     * 请求成功，确切意义上应该是返回成功了，有可能是服务端自定义一些错误参数信息
     * 根据业务的不同进行处理
     * @param traceId
     * @param headers
     * @param data
     */
    void onSuccess(String traceId, Headers headers, T data);

    /**
     * 请求失败
     * @param code
     * @param errorMessage
     * @param throwable
     */
    void onFailure(int code, String errorMessage, Throwable throwable);
}
