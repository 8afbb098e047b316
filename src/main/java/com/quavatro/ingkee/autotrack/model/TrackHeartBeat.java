package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_heartbeat"; the time is epoch ms.
 */
public class TrackHeartBeat implements Serializable {
    /**
     * Epoch ms held as text, like the other payload times.
     */
    public String time = "";
}
