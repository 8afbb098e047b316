/*
 * Turns connection-lifecycle and push callbacks into tracking records and sends each one through
 * Trackers under an event name in the "quality" category. Most records carry the connected host
 * and port, a cost, a cause string, the device's connectivity flag and the current network-quality
 * scores. Handshake, login and connect-success paths first feed their cost into
 * IkNetQualityEvaluator as an RTT sample, so the scores they report already include that sample.
 * Some callbacks only forward to ConnStateEvents and produce no record. Shared state links the
 * callbacks: onExceptionCaught stores a cause that onChannelInActive reads and clears, and the
 * static lastCauseId filters repeated connect failures across all instances.
 */
package com.wellara.luban.comm.adapter.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaBackup;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnBreak;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnRtt;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaConnect;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaHandshake;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaLogin;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaParseFail;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaSubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackLinkCaUnsubscribe;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkAck;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkArrive;
import com.wellara.luban.comm.adapter.track.entity.TrackPushLinkSyn;
import com.wellara.luban.comm.api.LuBanCommManager;
import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.backoff.TimeoutEvent;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolBodyDecoder;
import com.wellara.luban.comm.conn.core.codec.InkeProtocolDecryptHandler;
import com.wellara.luban.comm.conn.core.handler.handshake.HandshakeResult;
import com.wellara.luban.comm.conn.core.handler.heartbeat.HeartbeatEvent;
import com.wellara.luban.comm.conn.core.login.LoginResultEvent;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.iknetevaluator.model.NetQualityReport;
import com.quavatro.iknetevaluator.model.TcpRttReport;
import com.quavatro.ingkee.tracker.Trackers;

import com.annimon.stream.Optional;
import app.conn.host.HostInfo;
import app.conn.push.PushAckListener;
import app.subscribe.Subscriber;
import app.backup.model.BackupResult;
import app.backup.model.ConnectionStateEvent;

import java.util.List;

public class TrackCa implements ConnStateCallback, PushAckListener {

    /**
     * The stat fields below use the literal strings "0" and "1", which match SUCCESS and FAILURE.
     */
    public static final String FAILURE = "1";
    /**
     * Static, so every TrackCa instance shares it. It holds the hash code of the last
     * connect-failure cause that was sent, and it starts at 0.
     */
    private static volatile int lastCauseId;
    public static final String SUCCESS = "0";
    /**
     * Public and static, and read only in the heartbeat RTT branch of onUserEvent; while it is
     * null, the location fields of that record are left unset.
     */
    public static HostInfo mLocationInfo = null;
    /**
     * Set by onExceptionCaught and read later by onChannelInActive, possibly on another thread,
     * hence volatile. It stays null until the first exception, and is cleared once a break
     * report has used it.
     */
    private volatile Throwable lastCause;
    /**
     * Used only to look up the connectivity service for the conn_state field.
     */
    private final Context context;
    /**
     * May be null: getConnectedAddress then yields an empty host and port 0 instead of failing.
     */
    private LuBanCommManager inkeConnApi;

    /**
     * Joins the class name and message with a dash, e.g. an IOException with message "reset" gives
     * "java.io.IOException-reset"; a null message prints as "null" through string concatenation.
     */
    public static String getCause(Throwable throwable) {
        if (throwable != null) {
            return throwable.getClass().getName() + "-" + throwable.getMessage();
        }
        return "unknown";
    }

    /**
     * Returns "1" only when there is an active network and it reports connected; no active
     * network, or a disconnected one, gives "0".
     */
    private static String getConnStat(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() ? "1" : "0";
    }

    // Falls back to an empty address when the manager or its connected address is missing
    private static HostPort getConnectedAddress(LuBanCommManager luBanCommManager) {
        return Optional.ofNullable(luBanCommManager).map(LuBanCommManager::getConnectedAddr).orElseGet(() -> {
            return new HostPort("", 0);
        });
    }

    /**
     * Shared helper that turns ports, header fields and counts into the string fields the tracking
     * entities use.
     */
    public static String str(int value) {
        return String.valueOf(value);
    }

    /**
     * Formats the value as unpadded lowercase hex, e.g. 255 gives "0xff" and 0 gives "0x0"; the
     * argument must not be null.
     */
    public static String getCause(UInt16 uInt16) {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        sb.append(Integer.toHexString(uInt16.toInt()));
        return sb.toString();
    }

    /**
     * Overload for long values such as costs and uids.
     */
    public static String str(long value) {
        return String.valueOf(value);
    }

    /**
     * Neither argument is checked here; a null manager is tolerated later by getConnectedAddress,
     * but a null context would fail at the first getConnStat call.
     */
    public TrackCa(Context context, LuBanCommManager inkeConnApi) {
        this.context = context;
        this.inkeConnApi = inkeConnApi;
    }

    private LuBanCommManager getApi() {
        return this.inkeConnApi;
    }

    /**
     * Reports a packet that failed decryption or body decoding, copying its header fields as
     * decimal strings. Unlike the login and handshake paths, it adds no RTT sample and only reads
     * the current quality scores. Every header field of the packet must be non-null.
     */
    private void trackMsgParseFail(InkeProtocol packet, Throwable cause) {
        TrackLinkCaParseFail trackLinkCaParseFail = new TrackLinkCaParseFail();
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaParseFail.host = connectedAddress.host;
        trackLinkCaParseFail.port = str(connectedAddress.port);
        trackLinkCaParseFail.cmd = str(packet.cmd.toInt());
        trackLinkCaParseFail.seq = str(packet.seq.toInt());
        trackLinkCaParseFail.version = str(packet.version.toInt());
        trackLinkCaParseFail.rescode = str(packet.rescode.toInt());
        trackLinkCaParseFail.body_len = str(packet.bodyLength.toInt());
        trackLinkCaParseFail.cause = getCause(cause);
        trackLinkCaParseFail.conn_state = getConnStat(this.context);
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaParseFail.net_status = netQuality.describeNetQuality();
        trackLinkCaParseFail.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaParseFail.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaParseFail.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaParseFail, "link_ca_parse_fail", "quality", false);
    }

    /**
     * stat is "0" on success and "1" otherwise, and cause is the result code in hex. The login
     * cost is pushed as an RTT sample before the quality report is read, so the scores sent
     * already include this login.
     */
    private void trackUaLogin(LoginResultEvent loginResultEvent) {
        TrackLinkCaLogin trackLinkCaLogin = new TrackLinkCaLogin();
        trackLinkCaLogin.stat = loginResultEvent.success ? "0" : "1";
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaLogin.host = connectedAddress.host;
        trackLinkCaLogin.port = str(connectedAddress.port);
        trackLinkCaLogin.cost = str(loginResultEvent.cost);
        trackLinkCaLogin.cause = getCause(loginResultEvent.resCode);
        trackLinkCaLogin.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(loginResultEvent.cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaLogin.net_status = netQuality.describeNetQuality();
        trackLinkCaLogin.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaLogin.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaLogin.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaLogin, "link_ca_login", "quality", false);
    }

    /**
     * Sends a failed login record with a fixed cost of "10000" and cause "timeout", and pushes the
     * matching 10000 RTT sample so the timeout also lowers the quality scores that are reported.
     */
    private void trackUaLoginTimeout() {
        TrackLinkCaLogin trackLinkCaLogin = new TrackLinkCaLogin();
        trackLinkCaLogin.stat = "1";
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaLogin.host = connectedAddress.host;
        trackLinkCaLogin.port = str(connectedAddress.port);
        trackLinkCaLogin.cost = "10000";
        trackLinkCaLogin.cause = "timeout";
        trackLinkCaLogin.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(10000.0));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaLogin.net_status = netQuality.describeNetQuality();
        trackLinkCaLogin.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaLogin.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaLogin.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaLogin, "link_ca_login", "quality", false);
    }

    /**
     * Builds the same record as trackUaLoginTimeout and sends it under the same "link_ca_login"
     * event name, including the fixed 10000 RTT sample.
     */
    private void trackUaLogoutTimeout() {
        TrackLinkCaLogin trackLinkCaLogin = new TrackLinkCaLogin();
        trackLinkCaLogin.stat = "1";
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaLogin.host = connectedAddress.host;
        trackLinkCaLogin.port = str(connectedAddress.port);
        trackLinkCaLogin.cost = "10000";
        trackLinkCaLogin.cause = "timeout";
        trackLinkCaLogin.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(10000.0));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaLogin.net_status = netQuality.describeNetQuality();
        trackLinkCaLogin.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaLogin.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaLogin.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaLogin, "link_ca_login", "quality", false);
    }

    /**
     * Unlike the other timeout paths, it neither pushes an RTT sample nor fills the net-quality
     * fields; only the fixed "10000" cost and "timeout" cause mark the failure.
     */
    private void trackSubscribeTimeout() {
        HostPort connectedAddress = getConnectedAddress(getApi());
        TrackLinkCaSubscribe trackLinkCaSubscribe = new TrackLinkCaSubscribe();
        trackLinkCaSubscribe.stat = "1";
        trackLinkCaSubscribe.host = connectedAddress.host;
        trackLinkCaSubscribe.port = str(connectedAddress.port);
        trackLinkCaSubscribe.cost = "10000";
        trackLinkCaSubscribe.cause = "timeout";
        trackLinkCaSubscribe.conn_state = getConnStat(this.context);
        Trackers.getInstance().sendTrackData(trackLinkCaSubscribe, "link_ca_subscribe", "quality", false);
    }

    /**
     * Same pattern as trackUaLogin: the handshake cost becomes an RTT sample before the scores are
     * read, and cause is the handshake result code in hex.
     */
    private void trackHandshake(HandshakeResult handshakeResult) {
        TrackLinkCaHandshake trackLinkCaHandshake = new TrackLinkCaHandshake();
        trackLinkCaHandshake.stat = handshakeResult.success ? "0" : "1";
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaHandshake.host = connectedAddress.host;
        trackLinkCaHandshake.port = str(connectedAddress.port);
        trackLinkCaHandshake.cost = str(handshakeResult.cost);
        trackLinkCaHandshake.cause = getCause(handshakeResult.resCode);
        trackLinkCaHandshake.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(handshakeResult.cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaHandshake.net_status = netQuality.describeNetQuality();
        trackLinkCaHandshake.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaHandshake.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaHandshake.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaHandshake, "link_ca_handshake", "quality", false);
    }

    private void trackHandshakeTimeout() {
        TrackLinkCaHandshake trackLinkCaHandshake = new TrackLinkCaHandshake();
        trackLinkCaHandshake.stat = "1";
        HostPort connectedAddress = getConnectedAddress(getApi());
        trackLinkCaHandshake.host = connectedAddress.host;
        trackLinkCaHandshake.port = str(connectedAddress.port);
        trackLinkCaHandshake.cost = "10000";
        trackLinkCaHandshake.cause = "timeout";
        trackLinkCaHandshake.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(10000.0));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaHandshake.net_status = netQuality.describeNetQuality();
        trackLinkCaHandshake.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaHandshake.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaHandshake.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaHandshake, "link_ca_handshake", "quality", false);
    }

    /**
     * Only an event whose state equals Subscriber.SUBSCRIBE_ACTION is sent as link_ca_subscribe;
     * every other state falls through to link_ca_unsubscribe. In both branches stat is "0" when
     * forced is true, and neither branch adds net-quality fields.
     */
    private void trackSubscribe(ConnectionStateEvent connectionStateEvent) {
        HostPort connectedAddress = getConnectedAddress(getApi());
        if (connectionStateEvent.state == Subscriber.SUBSCRIBE_ACTION) {
            TrackLinkCaSubscribe trackLinkCaSubscribe = new TrackLinkCaSubscribe();
            trackLinkCaSubscribe.stat = connectionStateEvent.forced ? "0" : "1";
            trackLinkCaSubscribe.host = connectedAddress.host;
            trackLinkCaSubscribe.port = str(connectedAddress.port);
            // The event's timestamp already holds the time since the request was sent (Subscriber),
            // so it goes into the cost field as it is.
            trackLinkCaSubscribe.cost = str(connectionStateEvent.timestamp);
            trackLinkCaSubscribe.cause = getCause(connectionStateEvent.previousState);
            trackLinkCaSubscribe.conn_state = getConnStat(this.context);
            Trackers.getInstance().sendTrackData(trackLinkCaSubscribe, "link_ca_subscribe", "quality", false);
            return;
        }
        TrackLinkCaUnsubscribe trackLinkCaUnsubscribe = new TrackLinkCaUnsubscribe();
        trackLinkCaUnsubscribe.stat = connectionStateEvent.forced ? "0" : "1";
        trackLinkCaUnsubscribe.host = connectedAddress.host;
        trackLinkCaUnsubscribe.port = str(connectedAddress.port);
        trackLinkCaUnsubscribe.cost = str(connectionStateEvent.timestamp);
        trackLinkCaUnsubscribe.cause = getCause(connectionStateEvent.previousState);
        trackLinkCaUnsubscribe.conn_state = getConnStat(this.context);
        Trackers.getInstance().sendTrackData(trackLinkCaUnsubscribe, "link_ca_unsubscribe", "quality", false);
    }

    /**
     * Only forwards to ConnStateEvents with this instance as the callback; no record is sent.
     */
    @Override
    public void onShutdown() {
        ConnStateEvents.fireShutdown(this);
    }

    /**
     * Forwarded like onShutdown; received packets are not tracked here.
     */
    @Override
    public void onPacketReceived(InkeProtocol inkeProtocol) {
        ConnStateEvents.firePacketReceived(this, inkeProtocol);
    }

    /**
     * Uses the host and port passed in rather than the manager's connected address, and sends an
     * empty cause. The connect cost is fed in as an RTT sample before the scores are read.
     */
    @Override
    public void onConnectSuccess(HostPort hostPort, long cost) {
        TrackLinkCaConnect trackLinkCaConnect = new TrackLinkCaConnect();
        trackLinkCaConnect.stat = "0";
        trackLinkCaConnect.host = hostPort.host;
        trackLinkCaConnect.port = str(hostPort.port);
        trackLinkCaConnect.cost = str(cost);
        trackLinkCaConnect.cause = "";
        trackLinkCaConnect.conn_state = getConnStat(this.context);
        IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(cost));
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaConnect.net_status = netQuality.describeNetQuality();
        trackLinkCaConnect.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaConnect.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaConnect.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaConnect, "link_ca_connect", "quality", false);
    }

    /**
     * Forwarded unchanged with the address and time; cancellations produce no record.
     */
    @Override
    public void onConnectCanceled(HostPort hostPort, long time) {
        ConnStateEvents.fireConnectCanceled(this, hostPort, time);
    }

    /**
     * Invalid-address and no-network failures send nothing. Any other failure builds a record with
     * empty host and port and no RTT sample. It is sent only when its cause string differs from
     * the last one sent: causes A, A, B, A give sent, skipped, sent, sent.
     */
    @Override
    public void onConnectFailed(Throwable throwable, long cost) {
        if (throwable instanceof InkeConnException.InvalidConnAddressException) {
            return;
        }
        if (!(throwable instanceof InkeConnException.NoNetWorkException)) {
            TrackLinkCaConnect trackLinkCaConnect = new TrackLinkCaConnect();
            trackLinkCaConnect.stat = "1";
            trackLinkCaConnect.host = "";
            trackLinkCaConnect.port = "";
            trackLinkCaConnect.cost = str(cost);
            String cause = getCause(throwable);
            trackLinkCaConnect.cause = cause;
            trackLinkCaConnect.conn_state = getConnStat(this.context);
            NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
            trackLinkCaConnect.net_status = netQuality.describeNetQuality();
            trackLinkCaConnect.net_score = String.valueOf(netQuality.delayScore);
            trackLinkCaConnect.stability_score = String.valueOf(netQuality.stabilityScore);
            trackLinkCaConnect.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
            if (shouldTrackConnectFailed(cause)) {
                Trackers.getInstance().sendTrackData(trackLinkCaConnect, "link_ca_connect", "quality", false);
            }
        }
    }

    /**
     * The following callbacks only forward to ConnStateEvents; nothing is tracked for them here.
     */
    @Override
    public void onChannelActive() {
        ConnStateEvents.fireChannelActive(this);
    }

    @Override
    public void onConnectStart() {
        ConnStateEvents.fireConnectStart(this);
    }

    @Override
    public void onLoginSuccess(long uid) {
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        // fireLogoutSuccess is onLogoutSuccess's empty default: a logout is not tracked.
        ConnStateEvents.fireLogoutSuccess(this);
    }

    /**
     * Dispatches on the runtime type of the event, and objects of any other type are ignored.
     * Handshake and login results return early; the remaining types form a single else-if chain,
     * so each event produces at most one kind of record.
     */
    @Override
    public void onUserEvent(Object obj) {
        if (obj instanceof HandshakeResult) {
            trackHandshake((HandshakeResult) obj);
            return;
        }
        if (obj instanceof LoginResultEvent) {
            trackUaLogin((LoginResultEvent) obj);
            return;
        }
        if (obj instanceof InkeProtocolDecryptHandler.DecryptFailure) {
            InkeProtocolDecryptHandler.DecryptFailure decryptFailure = (InkeProtocolDecryptHandler.DecryptFailure) obj;
            trackMsgParseFail(decryptFailure.packet, decryptFailure.cause);
        } else if (obj instanceof InkeProtocolBodyDecoder.BodyDecodeFailure) {
            InkeProtocolBodyDecoder.BodyDecodeFailure bodyDecodeFailure = (InkeProtocolBodyDecoder.BodyDecodeFailure) obj;
            trackMsgParseFail(bodyDecodeFailure.packet, bodyDecodeFailure.cause);
        } else if (obj instanceof TimeoutEvent) {
            // Type 0 maps to handshake, 1 to login, 2 to subscribe and 4 to logout; 3 and any
            // other value send nothing.
            int type = ((TimeoutEvent) obj).type;
            if (type == 0) {
                trackHandshakeTimeout();
            } else if (type == 1) {
                trackUaLoginTimeout();
            } else if (type == 2) {
                trackSubscribeTimeout();
            } else if (type == 4) {
                trackUaLogoutTimeout();
            }
        } else if (obj instanceof ConnectionStateEvent) {
            trackSubscribe((ConnectionStateEvent) obj);
        } else if (obj instanceof HeartbeatEvent) {
            HeartbeatEvent heartbeatEvent = (HeartbeatEvent) obj;
            // Every heartbeat updates the evaluator, including the ones the sampling below does
            // not report.
            IkNetQualityEvaluator.getInstance().updateRttReport(new TcpRttReport(heartbeatEvent.rtt));
            // Only about 1% of heartbeats are reported
            if (Math.random() <= 0.01d) {
                TrackLinkCaConnRtt trackLinkCaConnRtt = new TrackLinkCaConnRtt();
                trackLinkCaConnRtt.rtt = String.valueOf(heartbeatEvent.rtt);
                // Copying the static field into a local means the null check and the three reads
                // see the same object, even if another thread replaces it in between.
                HostInfo hostInfo = mLocationInfo;
                if (hostInfo != null) {
                    trackLinkCaConnRtt.coutry = hostInfo.host;
                    trackLinkCaConnRtt.provience = hostInfo.port;
                    trackLinkCaConnRtt.city = hostInfo.detail;
                }
                NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
                trackLinkCaConnRtt.net_status = netQuality.describeNetQuality();
                trackLinkCaConnRtt.net_score = String.valueOf(netQuality.delayScore);
                trackLinkCaConnRtt.stability_score = String.valueOf(netQuality.stabilityScore);
                trackLinkCaConnRtt.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
                Trackers.getInstance().sendTrackData(trackLinkCaConnRtt, "link_ca_conn_rtt", "quality", false);
            }
        } else if (obj instanceof BackupResult) {
            BackupResult backupResult = (BackupResult) obj;
            TrackLinkCaBackup trackLinkCaBackup = new TrackLinkCaBackup();
            trackLinkCaBackup.cost = String.valueOf(backupResult.costMillis);
            // On success the code field is the fixed string "200"; otherwise it carries the
            // result's message text.
            trackLinkCaBackup.code = backupResult.success ? "200" : backupResult.message;
            trackLinkCaBackup.conn_state = getConnStat(this.context);
            // The result's numeric code goes into msg_count.
            trackLinkCaBackup.msg_count = String.valueOf(backupResult.code);
            Trackers.getInstance().sendTrackData(trackLinkCaBackup, "link_ca_backup", "quality", false);
        }
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        // Only the most recent exception is kept. The channel-inactive report uses whichever cause
        // arrived last since the previous report, or "unknown" if none has.
        this.lastCause = cause;
    }

    // Skips the report when the cause is the same as the last reported one
    static boolean shouldTrackConnectFailed(String str) {
        // Compares only hash codes, and the static field persists across instances and connection
        // attempts, so one repeated cause is filtered until a different cause is sent. The
        // argument must not be null; getCause never returns null.
        int hashCode = str.hashCode();
        if (hashCode == lastCauseId) {
            return false;
        }
        lastCauseId = hashCode;
        return true;
    }

    @Override
    public void onChannelInActive() {
        // Uses the manager's current address, which falls back to an empty host and port 0 when
        // there is none.
        HostPort connectedAddress = getConnectedAddress(getApi());
        TrackLinkCaConnBreak trackLinkCaConnBreak = new TrackLinkCaConnBreak();
        trackLinkCaConnBreak.host = connectedAddress.host;
        trackLinkCaConnBreak.port = str(connectedAddress.port);
        trackLinkCaConnBreak.conn = "ca";
        // The cause is read and then cleared, so a later break without a new exception reports
        // "unknown" instead of reusing an older cause.
        trackLinkCaConnBreak.cause = getCause(this.lastCause);
        this.lastCause = null;
        trackLinkCaConnBreak.conn_state = getConnStat(this.context);
        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        trackLinkCaConnBreak.net_status = netQuality.describeNetQuality();
        trackLinkCaConnBreak.net_score = String.valueOf(netQuality.delayScore);
        trackLinkCaConnBreak.stability_score = String.valueOf(netQuality.stabilityScore);
        trackLinkCaConnBreak.wait_score = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());
        Trackers.getInstance().sendTrackData(trackLinkCaConnBreak, "link_ca_conn_break", "quality", false);
    }

    /**
     * Task ids are joined with commas, e.g. ["a","b"] gives "a,b" and an empty list gives an empty
     * string; push records carry no address or quality scores.
     */
    @Override
    public void onPushArrive(long uid, List<String> list) {
        TrackPushLinkArrive trackPushLinkArrive = new TrackPushLinkArrive();
        trackPushLinkArrive.uid = String.valueOf(uid);
        trackPushLinkArrive.taskid = TextUtils.join(",", list);
        Trackers.getInstance().sendTrackData(trackPushLinkArrive, "push_link_arrive", "quality", false);
    }

    /**
     * Same shape as onPushArrive, sent under push_link_ack.
     */
    @Override
    public void onRevAckResult(long uid, List<String> list) {
        TrackPushLinkAck trackPushLinkAck = new TrackPushLinkAck();
        trackPushLinkAck.uid = String.valueOf(uid);
        trackPushLinkAck.taskid = TextUtils.join(",", list);
        Trackers.getInstance().sendTrackData(trackPushLinkAck, "push_link_ack", "quality", false);
    }

    /**
     * stat is sent as given, and a null cause becomes "unknown" through getCause.
     */
    @Override
    public void onSendSynResult(long uid, List<String> list, int stat, Throwable cause) {
        TrackPushLinkSyn trackPushLinkSyn = new TrackPushLinkSyn();
        trackPushLinkSyn.uid = String.valueOf(uid);
        trackPushLinkSyn.taskid = TextUtils.join(",", list);
        trackPushLinkSyn.stat = String.valueOf(stat);
        trackPushLinkSyn.cause = getCause(cause);
        Trackers.getInstance().sendTrackData(trackPushLinkSyn, "push_link_syn", "quality", false);
    }
}
