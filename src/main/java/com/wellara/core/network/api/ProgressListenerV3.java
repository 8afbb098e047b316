package com.wellara.core.network.api;

import com.wellara.core.network.http.Progressive;

import okhttp3.Response;

/**
 * 带进度的请求回调
 */
public interface ProgressListenerV3 extends Progressive {
    /**
     * Same callbacks as ProgressListenerV2, except onFinished also receives the response's trace id.
     */
    void onStart();
    void onFailure(int code, String errorMessage);
    void onFinished(String traceId, Response response);
}
