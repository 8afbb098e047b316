/*
 * TCP measurement tagged with the type tcp.
 */
package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

public class TcpRttReport extends RttReport {

    public TcpRttReport(double rtt) {
        super(rtt);
        // This tag gives it the 1.75 factor in weightedRate and the 1000 ms limit in qualityOf.
        this.type = "tcp";
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TcpRttReport{rtt=");
        builder.append(EvaluatorUtils.formatDouble(this.rtt));
        builder.append(", time=");
        builder.append(this.timestamp);
        builder.append('}');
        return builder.toString();
    }
}
