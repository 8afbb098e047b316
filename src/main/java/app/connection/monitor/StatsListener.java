/*
 * Logs connection timings and counts for one tag as ConnStateCallback events arrive. Every
 * state-changing callback is synchronized, so counters and timestamps stay consistent across event
 * threads. Times come from ConnUtils.elapsedRealtime and are logged as differences between events.
 * Login and logout are passed to ConnStateEvents without taking the lock.
 */
package app.connection.monitor;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.ConnStateEvents;
import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

public class StatsListener implements ConnStateCallback {

    /**
     * Time of the last successful connect, used only for the first-message log.
     */
    private long connectedAt;
    /**
     * Time the channel last went active; stays 0 until the first onChannelActive.
     */
    private long activeAt;

    /**
     * Never reset, so it counts packets over the whole life of this listener, across reconnects.
     */
    private int receiveCount = 0;
    private int connectCount = 0;
    private int successCount = 0;
    private int totalConnectCost = 0;

    /**
     * Starts at -1, so the first onConnectStart logs the clock value plus one, for example 5000 -
     * (-1) = 5001, rather than a real interval.
     */
    private volatile long lastConnectStart = -1;

    private final String tag;

    public StatsListener(String tag) {
        this.tag = tag;
    }

    @Override
    public synchronized void onShutdown() {
        ConnLogger.info(tag, "onShutdown() called");

        ConnLogger.info(tag, "stat: total receiveMsgCount: " + receiveCount + ", totalConnectTimes: " + connectCount + ", successConnectTimes: " + successCount);
    }

    @Override
    public synchronized void onChannelActive() {
        ConnLogger.info(tag, "onChannelActive() called");

        activeAt = ConnUtils.elapsedRealtime();
    }

    @Override
    public synchronized void onConnectStart() {
        ConnLogger.info(tag, "onConnectStart() called, cost since last connect: " + (ConnUtils.elapsedRealtime() - lastConnectStart));

        // Saves the start before counting, so the next call's log measures the gap between two
        // connect starts.
        lastConnectStart = ConnUtils.elapsedRealtime();
        ++connectCount;
    }

    @Override
    public synchronized void onChannelInActive() {
        ConnLogger.info(tag, "onChannelInActive() called");

        // Logs time since the last active, and the running packet total rather than a per-channel
        // count.
        ConnLogger.info(tag, "active time: " + (ConnUtils.elapsedRealtime() - activeAt) + ", receiveMsgCount: " + receiveCount);
    }

    @Override
    public synchronized void onConnectFailed(Throwable cause, long time) {
        ConnLogger.info(tag, "onConnectFailed() called with: " + "cause = [" + cause + "], cost = [" + time + "]");
    }

    @Override
    public synchronized void onConnectSuccess(HostPort address, long cost) {
        ConnLogger.info(tag, "onConnectSuccess，addr: " + address + ", cost: " + cost);

        connectedAt = ConnUtils.elapsedRealtime();
        ++successCount;
        // The long cost is narrowed into the int total by the compound assignment.
        totalConnectCost += cost;
    }

    @Override
    public synchronized void onExceptionCaught(Throwable cause) {
        ConnLogger.info(tag, "onExceptionCaught() called with: " + "cause = [" + cause + "]");
    }

    @Override
    public synchronized void onUserEvent(Object evt) {
        ConnLogger.info(tag, "onUserEvent() called with: " + "evt = [" + evt + "]");
    }

    @Override
    public synchronized void onConnectCanceled(HostPort addr, long cost) {
        ConnLogger.info(tag, "onConnectCanceled() called with: " + "addr = [" + addr + "], cost = [" + cost + "]");
    }

    @Override
    public synchronized void onPacketReceived(InkeProtocol msg) {
        // True only once in this listener's life, because receiveCount is never reset.
        if (++receiveCount == 1) {

            long current = ConnUtils.elapsedRealtime();
            ConnLogger.info(tag, "receive first msg, cost since connected: " + (current - connectedAt) + ", cost since last active: " + (current - activeAt));
        }

        // Any response code other than ACTION_SUCCESS is treated as unsuccessful and logged as a
        // warning.
        if (! msg.rescode.equals(ActionCodes.ACTION_SUCCESS)) {
            ConnLogger.warn(tag, "收到resCode不成功的消息: " + msg);
        }
    }

    @Override
    public void onLoginSuccess(long uid) {
        // Not synchronized; reads no fields of this listener.
        ConnStateEvents.fireLoginSuccess(this, uid);
    }

    @Override
    public void onLogoutSuccess() {
        ConnStateEvents.fireLogoutSuccess(this);
    }

}
