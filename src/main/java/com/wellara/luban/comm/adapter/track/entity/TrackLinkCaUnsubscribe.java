/*
 * Serializable holder of six public string fields for an unsubscribe attempt, each starting as an
 * empty string.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaUnsubscribe implements Serializable {
    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";
}
