/*
 * Serializable holder of four public string fields, each starting as an empty string rather than
 * null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaBackup implements Serializable {
    public String cost = "";
    public String code = "";
    public String conn_state = "";
    public String msg_count = "";
}
