/*
 * Holds the shared status fields of a server reply; isSuccess is true only when dm_error equals 0.
 */
package com.wellara.core.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseModel implements Serializable {
    @SerializedName(value = "dm_error")
    public int dm_error;

    @SerializedName(value = "error_msg")
    public String error_msg;

    public boolean isSuccess() {
        return 0 == dm_error;
    }
}
