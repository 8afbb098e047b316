/*
 * Serializable holder of uid, task id, status and cause, all null until set.
 */
package com.wellara.luban.comm.adapter.track.entity;

import java.io.Serializable;

public class TrackPushLinkSyn implements Serializable {
    public String uid;
    public String taskid;
    public String stat;
    public String cause;
}
