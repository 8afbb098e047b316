package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_view_screen_leave"; the time is epoch ms.
 */
public class TrackAppViewScreenLeave implements Serializable {
    public String screen_name = "";
    /**
     * The time is text in epoch ms, the same form as screen-in.
     */
    public String leave_screen_time = "";
}
