package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_view_screen_in": the page opened and the page before it; times in epoch ms.
 */
public class TrackAppViewScreenIn implements Serializable {
    /**
     * All four values are text, and the times are ms counts written as strings.
     */
    public String screen_name = "";
    public String screen_time = "";
    public String last_screen_name = "";
    public String last_screen_time = "";
}
