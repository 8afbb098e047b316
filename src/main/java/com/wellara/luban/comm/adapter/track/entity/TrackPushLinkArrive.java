/*
 * Serializable pair of a task id and a uid, both null until set.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackPushLinkArrive implements Serializable {
    public String taskid;
    public String uid;
}
