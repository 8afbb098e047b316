/*
 * Ping measurement whose toString prints rtt with two decimals.
 */
package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

public class PingRttReport extends RttReport {

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PingRttReport{rtt=");
        builder.append(EvaluatorUtils.formatDouble(this.rtt));
        builder.append(", time=");
        builder.append(this.timestamp);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Starts with rtt 0 and the base type, so updateRttReport rejects it until rtt is set above
     * 0.0001.
     */
    protected PingRttReport() {
        super(0.0d);
    }
}
