/*
 * Serializable holder of public string fields for a packet that failed to parse. It records host,
 * port, command, sequence, version, result code, body length, cause, connection state and network
 * scores, and each field starts as an empty string.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaParseFail implements Serializable {
    public String host = "";
    public String port = "";
    public String cmd = "";
    public String seq = "";
    public String version = "";
    public String rescode = "";
    public String body_len = "";
    public String cause = "";
    public String conn_state = "";
    public String net_status = "";
    public String net_score = "";
    public String stability_score = "";
    public String wait_score = "";
}
