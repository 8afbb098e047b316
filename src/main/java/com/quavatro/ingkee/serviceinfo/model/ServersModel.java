/*
 * A server list and its md5 string, read from the server and md5 JSON fields.
 */
package com.quavatro.ingkee.serviceinfo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ServersModel implements Serializable {
    @SerializedName("md5")
    public String md5 = "";
    @SerializedName("server")
    public List<ServerModel> servers = Collections.emptyList();

    @Override
    public String toString() {
        return "ServersModel{md5='" + this.md5 + '\'' + ", servers=" + this.servers + '}';
    }
}
