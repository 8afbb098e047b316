/*
 * Carries one heartbeat round-trip time, from the last successful heartbeat send until a heartbeat
 * reply arrives.
 */
package com.wellara.luban.comm.conn.core.handler.heartbeat;

public class HeartbeatEvent {
    public final long rtt;

    public HeartbeatEvent(long rtt) {
        this.rtt = rtt;
    }

    @Override
    public String toString() {
        return "HeartbeatEvent{" +
                "rtt=" + rtt +
                '}';
    }
}
