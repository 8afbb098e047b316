package com.quavatro.iknetevaluator.model;

/**
 * base RttReport
 */
public class RttReport {

    /**
     * rtt in milliseconds
     */
    public double rtt;
    /**
     * creation time in milliseconds
     */
    public long timestamp;

    /**
     * report type, "unknown" by default.
     */
    public String type = "unknown";

    /**
     * quality of this report, 3 until it is evaluated.
     */
    public int quality = 3;

    /**
     * The timestamp is set at creation; it decides whether the report falls inside the 5 s and 15
     * s scoring windows.
     */
    protected RttReport(double rtt) {
        this.rtt = rtt;
        this.timestamp = System.currentTimeMillis();
    }
}
