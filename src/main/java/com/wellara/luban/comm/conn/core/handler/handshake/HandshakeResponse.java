/*
 * Holds the session key the server returns in a decrypted handshake reply, read from the "key"
 * field of a JSON object.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import org.json.JSONException;
import org.json.JSONObject;

class HandshakeResponse {
    final String key;

    private HandshakeResponse(String key) {
        this.key = key;
    }

    /**
     * 解析服务器返回的密钥Key
     */
    static HandshakeResponse parse(String responseBody) {
        try {
            JSONObject obj = new JSONObject(responseBody);
            // A body that is not JSON or lacks "key" raises JSONException, which is rethrown
            // unchecked to the caller.
            String key = obj.getString("key");
            return new HandshakeResponse(key);

        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }

    }

    @Override
    public String toString() {
        return "Response{" +
                "key='" + key + '\'' +
                '}';
    }
}
