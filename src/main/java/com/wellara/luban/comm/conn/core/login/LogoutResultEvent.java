/*
 * Carries a CMD_LOGOUT reply's body and result code. success is true only when resCode equals
 * ACTION_SUCCESS. toString leaves out the body.
 */
package com.wellara.luban.comm.conn.core.login;

import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

/**
 * 退出登录结果
 */
public class LogoutResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    public final String responseBody;

    public LogoutResultEvent(String responseBody, UInt16 resCode) {
        this.success = ActionCodes.ACTION_SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        return "LogoutResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                '}';
    }
}
