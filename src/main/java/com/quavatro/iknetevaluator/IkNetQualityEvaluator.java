/*
 * Holds the process-wide store of round-trip reports and answers score queries from it.
 * updateRttReport checks each incoming report, then appends it to a queue for its class (up to 50
 * each) and to a shared queue of all reports (up to 150), dropping the oldest when a queue is
 * full. The score getters copy the shared or HTTP queue into a LinkedList and pass it, with the
 * current time, to ScoreCalculator. Each result is kept for 500 ms so that repeated calls reuse
 * it. init must supply a Context before evaluateQuality can check connectivity, and the debug flag
 * here gates all Logger output.
 */
package com.quavatro.iknetevaluator;

import android.content.Context;

import com.quavatro.iknetevaluator.common.QualityText;
import com.quavatro.iknetevaluator.model.HttpRttReport;
import com.quavatro.iknetevaluator.model.NetQualityReport;
import com.quavatro.iknetevaluator.model.PingRttReport;
import com.quavatro.iknetevaluator.model.RttReport;
import com.quavatro.iknetevaluator.model.TcpRttReport;
import com.quavatro.iknetevaluator.util.EvaluatorUtils;
import com.quavatro.iknetevaluator.util.Logger;
import com.quavatro.iknetevaluator.util.ScoreCalculator;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IkNetQualityEvaluator {

    public final static String TAG = IkNetQualityEvaluator.class.getSimpleName();

    /**
     * Eagerly created single instance; the constructor is private, so getInstance is the only way
     * to reach the queues.
     */
    private final static IkNetQualityEvaluator sInstance = new IkNetQualityEvaluator();

    private boolean isDebug = false;

    /**
     * Queues are oldest-first: addBounded appends at the tail and polls from the head, and
     * ScoreCalculator walks the copies from the tail to see the newest reports first.
     */
    private final ConcurrentLinkedQueue<HttpRttReport> httpRttReports = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<TcpRttReport> tcpRttReports = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<PingRttReport> pingRttReports = new ConcurrentLinkedQueue<>();
    /**
     * Holds reports of all three kinds in arrival order, with room for the 50 of each kind that
     * the per-type queues keep.
     */
    private final ConcurrentLinkedQueue<RttReport> allRttReports = new ConcurrentLinkedQueue<>();
    /**
     * Last full evaluation; the delay and stability getters also return its fields while it is
     * under 500 ms old.
     */
    private volatile NetQualityReport qualityReport;
    private volatile int delayScore;
    private volatile int stabilityScore;
    private volatile int congestionScore;
    /**
     * Each record time starts at 0, so the first call to every getter computes, since the gap from
     * 0 far exceeds 500 ms.
     */
    private volatile long qualityReportRecordTime;
    private volatile long delayScoreRecordTime;
    private volatile long stabilityScoreRecordTime;
    private volatile long congestionScoreRecordTime;

    private Context mContext;

    private IkNetQualityEvaluator() {
    }

    /**
     * Appends to the per-type queue matching the report's class, then to the shared queue; a
     * report of any other RttReport subclass returns early and is stored nowhere.
     */
    private void addRttReport(RttReport rttReport) {
        if (rttReport instanceof TcpRttReport) {
            EvaluatorUtils.addBounded((TcpRttReport) rttReport, this.tcpRttReports, 50);
        } else if (rttReport instanceof PingRttReport) {
            EvaluatorUtils.addBounded((PingRttReport) rttReport, this.pingRttReports, 50);
        } else if (rttReport instanceof HttpRttReport) {
            EvaluatorUtils.addBounded((HttpRttReport) rttReport, this.httpRttReports, 50);
        } else {
            return;
        }
        EvaluatorUtils.addBounded(rttReport, this.allRttReports, 150);
    }

    public static IkNetQualityEvaluator getInstance() {
        return sInstance;
    }

    /**
     * Returns null until init has run, and evaluateQuality then treats the network as connected.
     */
    public Context getContext() {
        if (this.mContext == null) {
            Logger.error("need init first to use this lib.");
        }
        return this.mContext;
    }

    /**
     * Returns a snapshot list, but the report objects in it are shared with the queue, and scoring
     * writes their quality field.
     */
    public LinkedList<HttpRttReport> getHttpRttReports() {
        return new LinkedList<>(this.httpRttReports);
    }

    /**
     * Scores HTTP wait times, not rtt, through averageHttpScore over reports from the last 5 s,
     * giving -1 when none qualify; a call 300 ms after the last computation returns the stored
     * value unchanged.
     */
    public int getLocalCongestionScore() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.congestionScoreRecordTime < 500) {
            Logger.debug("use last score.");
            return this.congestionScore;
        }
        this.congestionScore = ScoreCalculator.averageHttpScore(currentTimeMillis, getHttpRttReports());
        this.congestionScoreRecordTime = currentTimeMillis;
        return this.congestionScore;
    }

    public int getNetDelayScore() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.delayScoreRecordTime < 500) {
            Logger.debug("use last score.");
            return this.delayScore;
        }
        // A full evaluation under 500 ms old already carries a delay score, so that is returned
        // instead; it is -1 when that evaluation found no scorable report.
        if (currentTimeMillis - this.qualityReportRecordTime < 500) {
            Logger.debug("use last score.");
            return this.qualityReport.delayScore;
        }
        // Weighted average of per-report scores from the last 5 s, or -1 if there are none.
        this.delayScore = ScoreCalculator.delayScore(currentTimeMillis, getRttReports());
        this.delayScoreRecordTime = currentTimeMillis;
        return this.delayScore;
    }

    public NetQualityReport getNetQuality() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.qualityReportRecordTime < 500) {
            Logger.debug("use last result.");
            return this.qualityReport;
        }
        // Every call past the 500 ms window builds a new NetQualityReport, so callers holding an
        // older one keep its values.
        this.qualityReport = ScoreCalculator.evaluateQuality(currentTimeMillis, getRttReports());
        this.qualityReportRecordTime = currentTimeMillis;
        return this.qualityReport;
    }

    public String getNetQualityString() {
        return QualityText.toText(getNetQuality().netQuality);
    }

    public int getNetStabilityScore() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.stabilityScoreRecordTime < 500) {
            Logger.debug("use last score.");
            return this.stabilityScore;
        }
        if (currentTimeMillis - this.qualityReportRecordTime < 500) {
            Logger.debug("use last score.");
            return this.qualityReport.stabilityScore;
        }
        // Stability comes from how often reports in the last 15 s switch between good and bad
        // quality, weighted by age, and is -1 with fewer than two rated reports.
        this.stabilityScore = ScoreCalculator.congestionScore(currentTimeMillis, getRttReports());
        this.stabilityScoreRecordTime = currentTimeMillis;
        return this.stabilityScore;
    }

    public LinkedList<PingRttReport> getPingRttReports() {
        return new LinkedList<>(this.pingRttReports);
    }

    /**
     * Snapshot of the shared queue, oldest first; it feeds every delay, stability and quality
     * score.
     */
    public LinkedList<RttReport> getRttReports() {
        return new LinkedList<>(this.allRttReports);
    }

    public LinkedList<TcpRttReport> getTcpRttReports() {
        return new LinkedList<>(this.tcpRttReports);
    }

    /**
     * Throws IllegalArgumentException for null; a later call replaces the stored context.
     */
    public void init(Context context) {
        if (context != null) {
            this.mContext = context;
            return;
        }
        throw new IllegalArgumentException("context can not be null.");
    }

    public boolean isDebug() {
        return this.isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Rejects null, rtt below 0.0001 ms, and HTTP reports whose sizeInKB is not above 0; only
     * accepted reports reach the queues.
     */
    public void updateRttReport(RttReport rttReport) {
        if (rttReport == null) {
            Logger.warn("rttReport can not be null.");
        } else if (rttReport.rtt < 0.0001d) {
            Logger.warn("rtt is close to or below zero ms, just drop it as invalid data.");
        } else {
            boolean isHttp = rttReport instanceof HttpRttReport;
            // Non-HTTP reports pass the first test, while HTTP ones need a positive size, so a
            // sizeInKB of exactly 0 is also dropped.
            if (!isHttp || ((HttpRttReport) rttReport).sizeInKB > 0.0d) {
                addRttReport(rttReport);
                if (isHttp) {
                    Logger.debug(String.format(Locale.US, "add %s report, rtt: %.3fms  size: %.2fkb, waitTime: %.3fms", rttReport.type, rttReport.rtt, ((HttpRttReport) rttReport).sizeInKB, ((HttpRttReport) rttReport).waitTime));
                } else {
                    Logger.debug(String.format(Locale.US, "add %s report, rtt: %.3fms", rttReport.type, rttReport.rtt));
                }
            } else {
                Logger.warn("sizeInKB is below zero, just drop it as invalid data.");
            }
        }
    }
}
