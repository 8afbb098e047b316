/*
 * Serializable holder of public string fields for a login attempt. It records status, host, port,
 * cost, cause, connection state and network scores, and each field starts empty.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaLogin implements Serializable {
    public String stat = "";
    public String host = "";
    public String port = "";
    public String cost = "";
    public String cause = "";
    public String conn_state = "";
    public String net_status = "";
    public String net_score = "";
    public String stability_score = "";
    public String wait_score = "";
}
