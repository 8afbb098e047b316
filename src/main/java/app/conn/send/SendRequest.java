/*
 * Mutable request for MessageSender.send: route, JSON body, callback, optional id, and a timeout
 * in seconds, where zero or less means no timer.
 */
package app.conn.send;

import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

import org.json.JSONObject;

public class SendRequest {

    public UInt16 route;
    public JSONObject body;
    public volatile ConnCallback callback;
    public String id;
    public int timeout;
}
