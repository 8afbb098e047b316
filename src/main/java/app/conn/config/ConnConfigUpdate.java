/*
 * Plain data holder for a server-sent connection configuration: seven timeouts, a link session, a
 * host list and backup URIs, all public fields. ConnectionClient.applyConfig reads them one by one
 * and routes them to IpManager, SessionStore, HttpBackManager and TimeoutStore.
 */
package app.conn.config;

import com.wellara.luban.comm.conn.core.address.HostPort;

import java.util.Arrays;
import java.util.List;

public class ConnConfigUpdate {
    public int heartbeatInterval; //心跳时间
    public int connectTimeout; //连接超时
    public int handshakeTimeout; //握手超时
    public int loginTimeout; //登陆超时
    public int subscribeTimeout; //订阅超时
    public int backupConnectTimeout; //备份连接超时
    public int backupReadTimeout; //备份读取超时
    public int linkSession;  //连接标识
    public List<HostPort> hosts;
    public String[] singleBackupUri;

    @Override
    public String toString() {
        // The host list is left out of the text. The backup URIs print through Arrays.toString, so
        // a null array shows as "null".
        return "ConnConfigResponse{ connect_timeout=" + connectTimeout + ", heartbeat_interval=" + heartbeatInterval +
                ", handshake_timeout=" + handshakeTimeout + ", login_timeout=" + loginTimeout + ", subscribe_timeout=" + subscribeTimeout +
                ", backup_connect_timeout=" + backupConnectTimeout + ", backup_read_timeout=" + backupReadTimeout + ", link_session=" + linkSession +
                ", single_backup_uri=" + Arrays.toString(singleBackupUri) + '}';
    }
}
