package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

/**
 * RTT sample for an HTTP request; sizeInKB picks the scoring band, and waitTime feeds the
 * congestion score.
 */
public class HttpRttReport extends RttReport {

    /**
     * Values above 200 KB get no HTTP score, so such reports add nothing to the delay average.
     */
    public double sizeInKB;

    public double waitTime;

    public int statusCode;

    /**
     * Defaults to an empty string so that toString never prints null.
     */
    public String url = "";

    public HttpRttReport(double rtt, double sizeInKB, double waitTime) {
        super(rtt);
        this.sizeInKB = sizeInKB;
        this.waitTime = waitTime;
        this.type = "http";
    }

    public String toString() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("HttpRttReport{sizeInKB=");
        localStringBuilder.append(EvaluatorUtils.formatDouble(this.sizeInKB));
        localStringBuilder.append(", waitTime=");
        localStringBuilder.append(EvaluatorUtils.formatDouble(this.waitTime));
        localStringBuilder.append(", statusCode=");
        localStringBuilder.append(this.statusCode);
        localStringBuilder.append(", url='");
        localStringBuilder.append(this.url);
        localStringBuilder.append("', rtt=");
        localStringBuilder.append(EvaluatorUtils.formatDouble(this.rtt));
        localStringBuilder.append(", time=");
        localStringBuilder.append(this.timestamp);
        localStringBuilder.append('}');
        return localStringBuilder.toString();
    }
}
