package com.wellara.luban.comm.api;

import org.json.JSONObject;

/**
 * 特殊指令回调
 *
 * 目前如下特殊指令
 *
 * 1、连接
 * 2、断开
 * 3、订阅
 * 4、解订阅
 *
 */
public interface ConnCallback {

    /**
     * No-op callback that the facade swaps in for a null callback, so it can call the callback
     * without a null check.
     */
    ConnCallback empty = (code, msg, body) -> {
    };

    int CODE_SUCCESS = 0;

    /**
     * @param code 0为正常，否则异常
     * @param msg 相当于 throwable.getMessage()
     * @param body 响应数据
     */
    void onResponse(int code, String msg, JSONObject body);
}
