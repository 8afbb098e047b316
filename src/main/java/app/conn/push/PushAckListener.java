/*
 * Callback interface for the ACK cycle of pushes: arrival, the server's ACK reply, and the result
 * of sending the ACK.
 */
package app.conn.push;

import java.util.List;

public interface PushAckListener {
    void onPushArrive(long connId, List<String> taskIds);

    void onRevAckResult(long connId, List<String> taskIds);

    void onSendSynResult(long connId, List<String> taskIds, int code, Throwable e);
}
