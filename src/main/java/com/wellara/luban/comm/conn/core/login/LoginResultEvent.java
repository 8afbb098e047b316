package com.wellara.luban.comm.conn.core.login;

import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

/**
 * Posted for every non-refresh CMD_LOGIN reply, successful or not.
 */
public class LoginResultEvent {
    public final boolean success;
    public final UInt16 resCode;
    /**
     * Milliseconds from the latest login() call to the reply.
     */
    public final long cost;
    public String text;

    public LoginResultEvent(String text, UInt16 resCode, long cost) {
        // Success means resCode equals ACTION_SUCCESS; other codes lead LoginHelper to retry.
        this.success = ActionCodes.ACTION_SUCCESS.equals(resCode);
        this.resCode = resCode;
        this.cost = cost;
        this.text = text;
    }

    @Override
    public String toString() {
        return "LoginResultEvent{" +
                "success=" + success +
                ", resCode=" + resCode +
                ", cost=" + cost +
                ", text=" + text +
                '}';
    }
}
