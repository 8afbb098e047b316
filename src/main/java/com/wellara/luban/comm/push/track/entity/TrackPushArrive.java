package com.wellara.luban.comm.push.track.entity;

import java.io.Serializable;

/**
 * Tracking payload for the arrival of a pass-through push (lb_push_arrive), is_notify 0.
 * String fields start as empty strings.
 */
public class TrackPushArrive implements Serializable {
    /**
     * Empty rather than null, so every key appears in the payload even when unset.
     */
    public String task_id = "";
    public String timestamp = "";
    public String msg_timestamp = "";
    public String agg_type = "";
    public String push_type = "";
    public int is_notify;
    public int notify_enabled;
    public String brand = "";
    public String model = "";
    public String build_incremental = "";
}
