/*
 * A key and URL pair read by Gson from the key and url JSON fields, with value equality over both
 * fields.
 */
package com.quavatro.ingkee.serviceinfo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerModel implements Serializable {
    @SerializedName("key")
    public String key = "";
    @SerializedName("url")
    public String url = "";

    @Override
    public boolean equals(Object o) {
        // Two models are equal when url and key each match on both sides, where a null matches
        // only a null.
        boolean equal = true;
        if (this == o) {
            return true;
        }
        if (o == null || ServerModel.class != o.getClass()) {
            return false;
        }
        ServerModel model = (ServerModel) o;
        if (this.url != null) {
            if (!this.url.equals(model.url)) {
                return false;
            }
        } else if (model.url != null) {
            return false;
        }
        if (this.key != null) {
            return this.key.equals(model.key);
        }
        if (model.key != null) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Only the key is hashed. This stays consistent with equals because equal models always
        // have equal keys.
        return this.key != null ? this.key.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ServerModel{url='" + this.url + '\'' + ", key='" + this.key + '\'' + '}';
    }
}
