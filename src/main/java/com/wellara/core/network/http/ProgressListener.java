/*
 * Adds start, failure with code and message, and finish callbacks to the inherited progress
 * callback.
 */
package com.wellara.core.network.http;

/**
 * 带进度的请求回调, without the response.
 */
@Deprecated
public interface ProgressListener extends Progressive {
    void onStart();
    void onFailure(int code, String errorMessage);
    void onFinished();
}
