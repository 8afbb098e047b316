package com.wellara.core.network.http;

/**
 * 上传进度回调; id tells uploads apart.
 */
public interface Progressive {
    /**
     * id lets one listener follow several uploads at the same time.
     */
    void onProgress(long total, long current, boolean done, int id);
}
