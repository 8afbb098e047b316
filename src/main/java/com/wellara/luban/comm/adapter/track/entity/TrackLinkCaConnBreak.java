/*
 * Serializable holder of public string fields describing a connection break. It records host,
 * port, connection, cause, state and network scores, and each field starts as an empty string.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaConnBreak implements Serializable {
    public String host = "";
    public String port = "";
    public String conn = "";
    public String cause = "";
    public String conn_state = "";
    public String net_status = "";
    public String net_score = "";
    public String stability_score = "";
    public String wait_score = "";
}
