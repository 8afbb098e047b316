package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_end"; the time is epoch ms.
 */
public class TrackAppEnd implements Serializable {
    /**
     * Held as text, so the ms count goes out as a JSON string.
     */
    public String end_time = "";
}
