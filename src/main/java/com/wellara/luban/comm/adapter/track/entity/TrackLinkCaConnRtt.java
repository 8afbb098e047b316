/*
 * Serializable holder of public string fields for a round-trip time, a location and network
 * scores. Each field starts as an empty string rather than null.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackLinkCaConnRtt implements Serializable {
    public String rtt = "";
    public String coutry = "";
    public String provience = "";
    public String city = "";
    public String net_status = "";
    public String net_score = "";
    public String stability_score = "";
    public String wait_score = "";
}
