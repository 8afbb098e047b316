package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_start"; first_start is "1" on the first start after install, else "0".
 */
public class TrackAppStart implements Serializable {
    public String start_time = "";
    /**
     * The strings "1" or "0", not a boolean; empty until set.
     */
    public String first_start = "";
}
