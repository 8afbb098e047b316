package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

/**
 * Payload of "app_click": the page and the clicked view's xpath.
 */
public class TrackAppClick implements Serializable {
    /**
     * Fields start as empty strings, so an unset value is sent as "".
     */
    public String screen_name = "";
    public String xpath = "";
    public String key_id = "";
}
