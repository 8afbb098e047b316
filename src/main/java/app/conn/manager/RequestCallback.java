/*
 * Result contract for long-connection requests: success carries a JSON object, failure a code, an
 * error and an optional JSON. EMPTY ignores both and is used where nobody needs the result. once
 * wraps a callback so that only its first result passes through.
 */
package app.conn.manager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 长链接请求回调
 */
public interface RequestCallback {
    RequestCallback EMPTY = new RequestCallback() {
        @Override
        public void onSuccess(JSONObject json) {
        }

        @Override
        public void onFail(int code, Throwable error, JSONObject json) {
        }
    };

    void onSuccess(JSONObject json);

    void onFail(int code, Throwable error, JSONObject json);

    /**
     * Passes on only the first result, for callers promised an answer at most once; null stays
     * null.
     */
    static RequestCallback once(RequestCallback callback) {
        if (callback == null) {
            return null;
        }
        // One flag shared by both methods: getAndSet flips it atomically, so after a success a
        // later failure, or a second concurrent result, is dropped.
        AtomicBoolean answered = new AtomicBoolean();
        return new RequestCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!answered.getAndSet(true)) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFail(int code, Throwable error, JSONObject json) {
                if (!answered.getAndSet(true)) {
                    callback.onFail(code, error, json);
                }
            }
        };
    }
}
