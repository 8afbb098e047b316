package app.conn.manager;

import org.json.JSONObject;

/**
 * 长链接请求回调
 */
public interface ConnCallback2 {
    /**
     * No-op callback for when a caller does not care about the result.
     */
    ConnCallback2 EMPTY = new ConnCallback2() {
        @Override
        public void onSuccess(JSONObject json) {
        }

        @Override
        public void onFail(int code, Throwable error, JSONObject json) {
        }
    };

    void onSuccess(JSONObject json);

    void onFail(int code, Throwable error, JSONObject json);
}
