/*
 * Turns lists of RTT reports into scores from 0 to 100, with -1 meaning no score. Each report is
 * first scored alone by class: TCP and ping by piecewise-linear curves over rtt, HTTP by
 * size-banded thresholds, and HTTP wait times by a third curve. delayScore and averageHttpScore
 * average these over the last 5 s, weighting newer reports and TCP more. congestionScore rates
 * stability from good/bad flips over 15 s, and evaluateQuality runs both passes plus a
 * connectivity check to fill a NetQualityReport. Every pass walks its list from the tail,
 * expecting reports in the order added, newest last.
 */
package com.quavatro.iknetevaluator.util;

import android.content.Context;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.iknetevaluator.model.HttpRttReport;
import com.quavatro.iknetevaluator.model.NetQualityReport;
import com.quavatro.iknetevaluator.model.PingRttReport;
import com.quavatro.iknetevaluator.model.RttReport;
import com.quavatro.iknetevaluator.model.TcpRttReport;

import java.util.LinkedList;
import java.util.ListIterator;

public class ScoreCalculator {

    /**
     * Picks thresholds by payload size, allowing larger payloads more time, and gives -1 for a
     * null report, a negative size or a size above 200 KB; 20 KB at 600 ms uses 80/400/800 and
     * scores 90 - 40*200/400 = 70.
     */
    private static int httpScore(HttpRttReport httpRttReport) {
        if (httpRttReport != null && httpRttReport.sizeInKB >= 0.0d) {
            double sizeInKB = httpRttReport.sizeInKB;
            if (sizeInKB <= 10.0d) {
                return rangeScore(httpRttReport.rtt, 50, 150, 450, 10000);
            } else if (sizeInKB <= 50.0d) {
                return rangeScore(httpRttReport.rtt, 80, 400, 800, 10000);
            } else if (sizeInKB <= 100.0d) {
                return rangeScore(httpRttReport.rtt, 150, 550, 1500, 10000);
            } else if (sizeInKB <= 200.0d) {
                return rangeScore(httpRttReport.rtt, 300, 800, 5000, 10000);
            }
        }
        return -1;
    }

    /**
     * Dispatches on the report's class; any other class gives -1, which the averaging loops skip.
     */
    private static int reportScore(RttReport rttReport) {
        if (rttReport instanceof TcpRttReport) {
            return tcpScore((TcpRttReport) rttReport);
        }
        if (rttReport instanceof PingRttReport) {
            return pingScore((PingRttReport) rttReport);
        }
        if (rttReport instanceof HttpRttReport) {
            return httpScore((HttpRttReport) rttReport);
        }
        return -1;
    }

    /**
     * Iterates newest first and stops at the first report over 15 s old, so it relies on
     * timestamps rising toward the tail.
     */
    public static int congestionScore(long now, LinkedList<RttReport> reports) {
        if (reports == null || reports.size() == 0) {
            return -1;
        }
        int count = 0;
        RttReport lastReport = null;
        double changeWeight = 0.0d;
        for (ListIterator<RttReport> listIterator = reports.listIterator(reports.size()); listIterator.hasPrevious(); ) {
            RttReport report = listIterator.previous();
            if (report == null) {
                continue;
            }
            if (now - report.timestamp > 15000) {
                break;
            }
            // Quality is computed once and cached on the report object itself, so later passes
            // over the same shared report reuse it; reports with rtt below 0.0001 stay 3 and are
            // not counted.
            if (report.quality == 3) {
                report.quality = qualityOf(report);
            }
            int quality = report.quality;
            if (quality != 3) {
                count++;
                // A flip is counted only against the last report whose quality differed, and it
                // weighs by the age of the older report, so flips further back count less.
                if (lastReport == null) {
                    lastReport = report;
                } else if (lastReport.quality != quality) {
                    changeWeight += decayWeight(now, report.timestamp);
                    lastReport = report;
                }
            }
        }
        // At most count-1 flips can occur, each weighing at most 1, so the result lies between 0
        // and 100. Qualities 1,1,1,2 newest first, with the 2 at 7 s, weigh 0.6 and give 100 -
        // 60/3 = 80. Two rated reports with no flip give 90, while fewer than two, or two that
        // differ, give -1.
        return count >= 3 ? 100 - ((int) (changeWeight * 100.0d / (count - 1.0d))) : (count < 2 || changeWeight != 0.0d) ? -1 : 90;
    }

    /**
     * Fills delay and stability in one newest-first pass, then derives netQuality; any field it
     * cannot fill keeps its default of 3 or -1.
     */
    public static NetQualityReport evaluateQuality(long now, LinkedList<RttReport> reports) {
        int offline;
        Context context = IkNetQualityEvaluator.getInstance().getContext();
        boolean isStable = false;
        // 1 means the network is known to be disconnected.
        if (context == null || EvaluatorUtils.isNetworkConnected(context)) {
            // Also reached when there is no context, so a missing init counts as connected.
            offline = 0;
        } else {
            offline = 1;
        }
        // A null list returns at once with only netQuality set, while an empty list runs through
        // and ends as 3 if connected or 5 if not.
        if (reports == null) {
            if (offline != 0) {
                return new NetQualityReport(5);
            }
            return new NetQualityReport(3);
        }
        NetQualityReport netQualityReport = new NetQualityReport(3);
        RttReport lastReport = null;
        ListIterator<RttReport> listIterator = reports.listIterator(reports.size());
        boolean hasDelayScore = false;
        double changeWeight = 0.0d;
        int evaluatedCount = 0;
        double weightSum = 0.0d;
        double weightedScoreSum = 0.0d;
        while (listIterator.hasPrevious()) {
            RttReport previous = listIterator.previous();
            if (previous == null) {
                continue;
            }
            long elapsed = now - previous.timestamp;
            // only the last 5 seconds count for the delay score
            if (elapsed <= 5000) {
                // A report within 5 s with rtt 0 or less skips the stability step as well.
                if (previous.rtt <= 0.0d) {
                    continue;
                }
                int reportScore = reportScore(previous);
                if (reportScore != -1) {
                    double weightedRate = weightedRate(previous.type, now, previous.timestamp);
                    weightedScoreSum += reportScore * weightedRate;
                    weightSum += weightedRate;
                    hasDelayScore = true;
                }
            }
            // This check follows the 5 s block, but anything past 15 s is also past 5 s, so
            // breaking here loses no delay data.
            if (elapsed > 15000) {
                break;
            }
            if (previous.quality == 3) {
                previous.quality = qualityOf(previous);
            }
            int quality = previous.quality;
            if (quality != 3) {
                evaluatedCount++;
                if (lastReport == null) {
                    lastReport = previous;
                } else if (lastReport.quality != quality) {
                    changeWeight += decayWeight(now, previous.timestamp);
                    lastReport = previous;
                }
            }
        }
        if (hasDelayScore) {
            netQualityReport.delayScore = (int) (weightedScoreSum / weightSum);
            // 1 at 50 or more and 2 below, so a delay score of 49 gives 2.
            netQualityReport.delayEvaluation = netQualityReport.delayScore >= 50 ? 1 : 2;
        }
        if (evaluatedCount >= 3) {
            // Same formula as congestionScore; a score of 33 or more rates 1, below that 2.
            netQualityReport.stabilityScore = 100 - ((int) (changeWeight * 100.0d / (evaluatedCount - 1.0d)));
            if (netQualityReport.stabilityScore >= 33) {
                isStable = true;
            }
            netQualityReport.stabilityEvaluation = isStable ? 1 : 2;
        } else if (evaluatedCount >= 2 && changeWeight == 0.0d) {
            // Two rated reports with no flip count as stable with score 90, while one report, or
            // two that differ, leave stability at 3 and -1.
            netQualityReport.stabilityScore = 90;
            netQualityReport.stabilityEvaluation = 1;
        }
        // Being offline yields 5 only when no report in the last 15 s has rtt between 0.0001 and
        // 10000 ms; a recent valid rtt lets the delay and stability ratings decide.
        if (offline == 0 || hasValidRtt(now, reports, 15000)) {
            // Delay 2 wins whatever the stability; delay 1 needs a stability rating to change
            // netQuality, so with stability still 3, or with no delay score, netQuality stays 3.
            if (netQualityReport.delayEvaluation == 2) {
                netQualityReport.netQuality = 2;
            } else if (netQualityReport.delayEvaluation == 1 && netQualityReport.stabilityEvaluation == 1) {
                netQualityReport.netQuality = 1;
            } else if (netQualityReport.delayEvaluation == 1 && netQualityReport.stabilityEvaluation == 2) {
                netQualityReport.netQuality = 4;
            }
        } else {
            netQualityReport.netQuality = 5;
        }
        return netQualityReport;
    }

    /**
     * Falls linearly from 100 to 90 up to 30 ms, 90 to 80 up to 140 ms, 80 to 60 up to 230 ms, 60
     * to 20 up to 880 ms and 20 to 0 up to 2000 ms, then stays 0; 185 ms gives 80 - 20*45/90 = 70.
     */
    private static int tcpScore(TcpRttReport tcpRttReport) {
        double score;
        if (tcpRttReport == null) {
            return -1;
        }
        double rtt = tcpRttReport.rtt;
        if (rtt <= 1.0E-4d) {
            return -1;
        }
        if (rtt < 30.0d) {
            score = linearScore(100, 10, rtt, 0, 30);
        } else if (rtt < 140.0d) {
            score = linearScore(90, 10, rtt, 30, 140);
        } else if (rtt < 230.0d) {
            score = linearScore(80, 20, rtt, 140, 230);
        } else if (rtt < 880.0d) {
            score = linearScore(60, 40, rtt, 230, 880);
        } else if (rtt < 2000.0d) {
            score = linearScore(20, 20, rtt, 880, 2000);
        } else {
            score = 0.0d;
        }
        return (int) score;
    }

    /**
     * A TCP score of 90 at 100 ms weighs 17.5 and a ping score of 60 at 1 s weighs 0.64, giving
     * 1613.4/18.14, truncated to 88.
     */
    public static int delayScore(long now, LinkedList<RttReport> reports) {
        if (reports == null || reports.size() == 0) {
            return -1;
        }
        ListIterator<RttReport> listIterator = reports.listIterator(reports.size());
        double weightedScoreSum = 0.0d;
        double weightSum = 0.0d;
        boolean hasScore = false;
        while (listIterator.hasPrevious()) {
            RttReport previous = listIterator.previous();
            if (previous == null) {
                continue;
            } else if (now - previous.timestamp > 5000) {
                break;
            } else {
                int reportScore = reportScore(previous);
                if (reportScore != -1) {
                    hasScore = true;
                    double weightedRate = weightedRate(previous.type, now, previous.timestamp);
                    weightedScoreSum += reportScore * weightedRate;
                    weightSum += weightedRate;
                }
            }
        }
        return hasScore ? (int) (weightedScoreSum / weightSum) : -1;
    }

    /**
     * Same shape as tcpScore, with breaks at 30, 130, 240, 1000 and 2000 ms.
     */
    private static int pingScore(PingRttReport pingRttReport) {
        double score;
        if (pingRttReport == null) {
            return -1;
        }
        double rtt = pingRttReport.rtt;
        if (rtt <= 1.0E-4d) {
            return -1;
        }
        if (rtt < 30.0d) {
            score = linearScore(100, 10, rtt, 0, 30);
        } else if (rtt < 130.0d) {
            score = linearScore(90, 10, rtt, 30, 130);
        } else if (rtt < 240.0d) {
            score = linearScore(80, 20, rtt, 130, 240);
        } else if (rtt < 1000.0d) {
            score = linearScore(60, 40, rtt, 240, 1000);
        } else if (rtt < 2000.0d) {
            score = linearScore(20, 20, rtt, 1000, 2000);
        } else {
            score = 0.0d;
        }
        return (int) score;
    }

    /**
     * Applied to HTTP wait times: a negative value gives -1 and 0 gives 100, while 300 ms gives 70
     * - 20*60/160 = 62.
     */
    private static int rttScore(double rtt) {
        double score;
        if (rtt < 0.0d) {
            return -1;
        }
        if (rtt < 40.0d) {
            score = linearScore(100, 10, rtt, 0, 40);
        } else if (rtt < 120.0d) {
            score = linearScore(90, 10, rtt, 40, 120);
        } else if (rtt < 240.0d) {
            score = linearScore(80, 10, rtt, 120, 240);
        } else if (rtt < 400.0d) {
            score = linearScore(70, 20, rtt, 240, 400);
        } else if (rtt < 1000.0d) {
            score = linearScore(50, 40, rtt, 400, 1000);
        } else if (rtt < 2000.0d) {
            score = linearScore(10, 10, rtt, 1000, 2000);
        } else {
            score = 0.0d;
        }
        return (int) score;
    }

    /**
     * Below excellentLimit scores 100, then falls linearly 100 to 90, 90 to 50 and 50 to 5 across
     * the next three ranges, and stays 5 at or beyond maxLimit; 100 ms with limits 50/150 gives
     * 100 - 10*50/100 = 95.
     */
    private static int rangeScore(double rtt, long excellentLimit, long goodLimit, long fairLimit, long maxLimit) {
        if (rtt <= 0.0d) {
            return -1;
        }
        double score = 0.0d;
        if (rtt < excellentLimit) {
            return 100;
        }
        if (rtt < goodLimit) {
            score = linearScore(100, 10, rtt, excellentLimit, goodLimit);
        } else if (rtt < fairLimit) {
            score = linearScore(90, 40, rtt, goodLimit, fairLimit);
        } else if (!(rtt < maxLimit)) {
            return 5;
        } else {
            score = linearScore(50, 45, rtt, fairLimit, maxLimit);
        }
        return (int) score;
    }

    /**
     * Score falling linearly from maxScore at lower to maxScore - scoreRange at upper.
     */
    private static double linearScore(int maxScore, int scoreRange, double value, long lower, long upper) {
        double top = maxScore;
        double range = scoreRange;
        // The max clamps the result at maxScore - scoreRange: linearScore(90,10,85,30,140) is 85,
        // and a value past upper still gives 80.
        return Math.max(top - range, top - ((range * (value - lower)) / (upper - lower)));
    }

    /**
     * Weight of a report: newer reports weigh more, scaled by report type.
     */
    private static double weightedRate(String type, long now, long time) {
        // Elapsed is floored at 10 ms, which caps the base rate at 100 and keeps a future
        // timestamp from giving zero or negative weight.
        long elapsed = Math.max(now - time, 10);
        double rate = 1000.0d / elapsed;
        int typeIndex = -1;
        // The hash comparison only pre-selects and equals confirms, so only the exact strings
        // ping, tcp and http match; any other type keeps factor 1.
        int hashCode = type.hashCode();
        if (hashCode != 114657) {
            if (hashCode != 3213448) {
                if (hashCode == 3441010 && type.equals("ping")) {
                    typeIndex = 0;
                }
            } else if (type.equals("http")) {
                typeIndex = 2;
            }
        } else if (type.equals("tcp")) {
            typeIndex = 1;
        }
        if (typeIndex == 0) {
            return rate * 0.64d;
        }
        if (typeIndex != 1) {
            return rate;
        }
        // Ping weighs 0.64, tcp 1.75 and everything else 1; a TCP report 500 ms old weighs 2 *
        // 1.75 = 3.5.
        return rate * 1.75d;
    }

    private static long timeoutOf(String type) {
        int typeIndex = -1;
        int hashCode = type.hashCode();
        if (hashCode != 114657) {
            if (hashCode != 3213448) {
                if (hashCode == 3441010 && type.equals("ping")) {
                    typeIndex = 1;
                }
            } else if (type.equals("http")) {
                typeIndex = 2;
            }
        } else if (type.equals("tcp")) {
            typeIndex = 0;
        }
        // Only ping gets 200 ms; tcp, http and any other type get 1000 ms.
        return typeIndex != 1 ? 1000 : 200;
    }

    /**
     * Returns 1 when good, 2 when not and 3 when rtt is below 0.0001. HTTP is good at an httpScore
     * of at least 30, so a report above 200 KB, which scores -1, is never good. Others are good
     * when rtt is within the timeout: a 250 ms ping gives 2, a 250 ms TCP report 1.
     */
    private static int qualityOf(RttReport rttReport) {
        boolean isGood;
        if (rttReport == null || rttReport.rtt < 0.0001d) {
            return 3;
        }
        long timeout = timeoutOf(rttReport.type);
        if (rttReport.type.equals("http")) {
            if (httpScore((HttpRttReport) rttReport) >= 30) {
                isGood = true;
            } else {
                isGood = false;
            }
        } else if (rttReport.rtt <= timeout) {
            isGood = true;
        } else {
            isGood = false;
        }
        if (isGood) {
            return 1;
        }
        return 2;
    }

    /**
     * The weight is 1 within 5 s, 0.6 within 10 s, 0.36 within 15 s and 0 beyond; the first
     * matching step decides.
     */
    private static double decayWeight(long now, long time) {
        // A negative elapsed, from a future timestamp, matches the first step and weighs 1.
        long elapsed = now - time;
        double weight = 0.0d;
        for (int step = 1; step <= 3; step++) {
            if (elapsed <= step * 5000) {
                weight = Math.pow(0.6d, step - 1);
                break;
            }
        }
        return weight;
    }

    /**
     * Scores waitTime rather than rtt through rttScore, skipping reports with a negative wait
     * time; -1 means none within 5 s.
     */
    public static int averageHttpScore(long now, LinkedList<HttpRttReport> reports) {
        int score;
        if (reports == null || reports.size() == 0) {
            return -1;
        }
        ListIterator<HttpRttReport> listIterator = reports.listIterator(reports.size());
        double weightSum = 0.0d;
        double weightedScoreSum = 0.0d;
        boolean hasScore = false;
        while (listIterator.hasPrevious()) {
            HttpRttReport previous = listIterator.previous();
            if (previous == null) {
                continue;
            } else if (now - previous.timestamp > 5000) {
                break;
            } else {
                int rttScore = rttScore(previous.waitTime);
                if (rttScore != -1) {
                    hasScore = true;
                    double weightedRate = weightedRate(previous.type, now, previous.timestamp);
                    weightedScoreSum += rttScore * weightedRate;
                    weightSum += weightedRate;
                }
            }
        }
        if (hasScore) {
            score = (int) (weightedScoreSum / weightSum);
        } else {
            score = -1;
        }
        return score;
    }

    /**
     * Walks newest first, returning true at the first report within maxAge whose rtt lies strictly
     * between 0.0001 and 10000 ms, and false as soon as it reaches an older report.
     */
    private static boolean hasValidRtt(long now, LinkedList<RttReport> reports, long maxAge) {
        if (reports == null || reports.size() == 0) {
            return false;
        }
        ListIterator<RttReport> listIterator = reports.listIterator(reports.size());
        while (listIterator.hasPrevious()) {
            RttReport previous = listIterator.previous();
            if (previous == null) {
                continue;
            } else if (now - previous.timestamp > maxAge) {
                return false;
            } else {
                if (0.0001d < previous.rtt && previous.rtt < 10000.0d) {
                    return true;
                }
            }
        }
        return false;
    }
}
