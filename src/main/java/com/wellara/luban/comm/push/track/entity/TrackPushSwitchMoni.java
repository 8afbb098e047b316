package com.wellara.luban.comm.push.track.entity;

import java.io.Serializable;

/**
 * Tracking payload for the notification switch (push_switch_moni): status is "on" or "off".
 */
public class TrackPushSwitchMoni implements Serializable {
    /**
     * Starts empty, which is neither "on" nor "off", until the caller sets it.
     */
    public String status = "";
}
