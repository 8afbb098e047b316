package com.wellara.luban.comm.conn.core.address;

import android.text.TextUtils;

public class HostPort {
    public final String host;
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Null-safe check: valid only when the host is non-empty and the port is above zero.
     */
    public static boolean isValid(HostPort addr) {
        return addr != null && !TextUtils.isEmpty(addr.host) && addr.port > 0;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && HostPort.class == o.getClass()) {
            HostPort hostPort = (HostPort)o;
            if (this.port != hostPort.port) {
                return false;
            } else {
                return this.host != null ? this.host.equals(hostPort.host) : hostPort.host == null;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.host != null ? this.host.hashCode() : 0;
        result = 31 * result + this.port;
        return result;
    }

    public String toString() {
        return this.host + ":" + this.port;
    }
}
