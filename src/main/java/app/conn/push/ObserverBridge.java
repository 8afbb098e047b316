package app.conn.push;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Forwards Observer updates of a PushMessageListener to onPushMessage.
 */
public final class ObserverBridge {

    /**
     * arg must be a JSONObject or the cast throws ClassCastException; o is ignored.
     */
    public static void update(PushMessageListener listener, Observable o, Object arg) {
        listener.onPushMessage((JSONObject) arg);
    }
}
