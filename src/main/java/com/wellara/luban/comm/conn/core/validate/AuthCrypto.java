/*
 * Built from the server's challenge JSON; missing "key" or "runcode" read as "" and missing "time"
 * as 0 through the opt getters.
 */
package com.wellara.luban.comm.conn.core.validate;

import org.json.JSONObject;

public class AuthCrypto {

    public AuthCrypto(String key, String runCode, long time) {

    }

    public static AuthCrypto fromJson(JSONObject json) {
        final String key = json.optString("key");
        final String runCode = json.optString("runcode");
        final long time = json.optLong("time");
        return new AuthCrypto(key, runCode, time);
    }

}
