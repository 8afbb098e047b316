/*
 * Hook that lets MessageSender stamp a request id and match replies to sent packets.
 */
package app.conn.send;

import com.wellara.luban.comm.conn.core.InkeProtocol;

public interface MessageHook {

    void prepare(SendRequest ctx, String id);

    boolean isSameConnection(InkeProtocol expect, InkeProtocol reply);
}
