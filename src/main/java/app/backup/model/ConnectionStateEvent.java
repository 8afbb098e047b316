/*
 * Describes a connection state change for one subscription: the new and previous state, whether
 * the switch was forced, and a timestamp. HttpBackupSubscriber stops polling on a forced event
 * whose state is not the unsubscribe action.
 */
package app.backup.model;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

public class ConnectionStateEvent extends SubscribeEvent {

    /**
     * 新状态
     */
    public final UInt16 state;

    /**
     * 是否强行切换连接
     */
    public final boolean forced;

    /**
     * 原有状态
     */
    public final UInt16 previousState;

    public final long timestamp;

    public ConnectionStateEvent(UInt16 state, boolean forced, UInt16 previousState,
                                long timestamp,
                                String subscribeId) {
        super(subscribeId);
        this.state = state;
        this.forced = forced;
        this.previousState = previousState;
        this.timestamp = timestamp;
    }
}
