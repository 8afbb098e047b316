package com.wellara.luban.comm.push.track.entity;

import java.io.Serializable;

/**
 * Tracking payload for a tap on a push notification (lb_push_click), is_notify 1. String fields
 * start as empty strings.
 */
public class TrackPushClick implements Serializable {
    public String task_id = "";
    public String timestamp = "";
    public String msg_timestamp = "";
    public String agg_type = "";
    public String push_type = "";
    /**
     * Defaults to 0; a click payload must have it set to 1.
     */
    public int is_notify;
    public int notify_enabled;
    public String brand = "";
    public String model = "";
    public String build_incremental = "";
}
