/*
 * Observer of PushNotifier dispatches; ObserverBridge.update routes each JSONObject argument to
 * onPushMessage.
 */
package app.conn.push;

import java.util.Observer;

import org.json.JSONObject;

public interface PushMessageListener extends Observer {

    void onPushMessage(JSONObject json);
}
