/*
 * HTTP measurement that adds transfer size, wait time, status code and URL to the base rtt and
 * sets its type to http.
 */
package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

public class HttpRttReport extends RttReport {

    /**
     * Chooses the rtt band in httpScore, with limits at 10, 50, 100 and 200 KB; above 200 KB the
     * report gets no delay score.
     */
    public double sizeInKB;

    /**
     * Scored apart from rtt, by averageHttpScore through rttScore.
     */
    public double waitTime;

    public int statusCode;

    public String url = "";

    public HttpRttReport(double rtt, double sizeInKB, double waitTime) {
        super(rtt);
        this.sizeInKB = sizeInKB;
        this.waitTime = waitTime;
        // The type string, not the class, picks the weight in weightedRate and the http branch of
        // qualityOf.
        this.type = "http";
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HttpRttReport{sizeInKB=");
        builder.append(EvaluatorUtils.formatDouble(this.sizeInKB));
        builder.append(", waitTime=");
        builder.append(EvaluatorUtils.formatDouble(this.waitTime));
        builder.append(", statusCode=");
        builder.append(this.statusCode);
        builder.append(", url='");
        builder.append(this.url);
        builder.append("', rtt=");
        builder.append(EvaluatorUtils.formatDouble(this.rtt));
        builder.append(", time=");
        builder.append(this.timestamp);
        builder.append('}');
        return builder.toString();
    }
}
