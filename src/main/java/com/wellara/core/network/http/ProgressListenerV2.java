package com.wellara.core.network.http;

import okhttp3.Response;

/**
 * 带进度的请求回调
 */
@Deprecated
public interface ProgressListenerV2 extends Progressive {
    void onStart();
    void onFailure(int code, String errorMessage);
    /**
     * Unlike ProgressListenerV3.onFinished, no trace id is passed here, only the response.
     */
    void onFinished(Response response);
}
