package com.wellara.luban.comm.conn.core.dispatch;

import org.json.JSONObject;

/**
 * 消息监听器
 */
public interface MsgListener {

    /**
     * 返回业务数据
     */
    void onMessage(JSONObject json);

}
