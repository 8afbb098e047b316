/*
 * Holds a connection configuration reply read by Gson: a status code and message, several timeouts
 * and intervals, and lists of single IPs and backup URIs. toString prints every field.
 */
package com.wellara.luban.comm.adapter.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ConnConfigResponse implements Serializable{

    @SerializedName("dm_error")
    public int dm_error;

    @SerializedName("error_msg")
    public String error_msg;

    /**
     * Gson reads this from the uaconnect_timeout key, so the JSON name differs from the field
     * name; login_timeout and the two backup fields below are mapped the same way.
     */
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;

    /**
     * 心跳包间隔时间
     */
    @SerializedName("heartbeat_interval")
    public int heartbeat_interval;

    /**
     * 单次握手请求超时时间
     */
    @SerializedName("handshake_timeout")
    public int handshake_timeout;

    /**
     * 登录请求超时时间
     */
    @SerializedName("ua_login_timeout")
    public int login_timeout;

    /**
     * 拉取订阅列表请求超时时间
     */
    @SerializedName("subscribe_timeout")
    public int subscribe_timeout;

    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;

    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;

    @SerializedName("single_ips")
    public ArrayList<String> single_ips;

    /**
     * 链接空闲时间
     */
    @SerializedName("link_session")
    public int link_session;

    @SerializedName("single_backup_uri")
    public String[] single_backup_uri;


    @Override
    public String toString() {
        // The array goes through Arrays.toString so that its elements appear rather than its
        // identity, while the list prints through its own toString.
        return "ConnConfigResponse{" +
                "dm_error=" + dm_error +
                ", error_msg='" + error_msg + '\'' +
                ", connect_timeout=" + connect_timeout +
                ", heartbeat_interval=" + heartbeat_interval +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", single_ips=" + single_ips +
                ", link_session=" + link_session +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }
}
