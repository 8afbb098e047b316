package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.util.EvaluatorUtils;

/**
 * RTT sample from a ping; it has type "ping" only if a subclass sets it.
 */
public class PingRttReport extends RttReport {

    public String toString() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("PingRttReport{rtt=");
        localStringBuilder.append(EvaluatorUtils.formatDouble(this.rtt));
        localStringBuilder.append(", time=");
        localStringBuilder.append(this.timestamp);
        localStringBuilder.append('}');
        return localStringBuilder.toString();
    }

    /**
     * Protected, so only subclasses or classes in this package can create ping reports.
     */
    protected PingRttReport() {
        super(0.0d);
    }
}
