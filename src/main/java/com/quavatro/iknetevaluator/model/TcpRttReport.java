package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

/**
 * RTT sample from a TCP connection, with type "tcp".
 */
public class TcpRttReport extends RttReport {

    public TcpRttReport(double rtt) {
        super(rtt);
        // The type string selects the weight and timeout used by ScoreCalculator.
        this.type = "tcp";
    }

    public String toString() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("TcpRttReport{rtt=");
        localStringBuilder.append(EvaluatorUtils.formatDouble(this.rtt));
        localStringBuilder.append(", time=");
        localStringBuilder.append(this.timestamp);
        localStringBuilder.append('}');
        return localStringBuilder.toString();
    }
}
