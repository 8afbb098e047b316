package com.wellara.luban.comm.conn.core.backoff;

/**
 * Fired through the pipeline when a reply does not arrive in time.
 * Types: 0 handshake, 1 login, 2 subscribe, 3 unsubscribe, 4 logout.
 */
public class TimeoutEvent {
    /**
     * One of the five codes listed above; other values are not rejected.
     */
    public final int type;
    /**
     * The wait allowed for the reply, in milliseconds.
     */
    public final long timeoutMillis;

    public TimeoutEvent(int type, long timeoutMillis) {
        this.type = type;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String toString() {
        return "TimeoutEvent{" +
                "type=" + type +
                ", timeoutMillis=" + timeoutMillis +
                '}';
    }
}
