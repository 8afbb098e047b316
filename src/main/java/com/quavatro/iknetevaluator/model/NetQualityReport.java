package com.quavatro.iknetevaluator.model;

import com.quavatro.iknetevaluator.common.QualityText;

/**
 * Result of one evaluation; the quality and evaluation codes are turned into text by QualityText.
 */
public class NetQualityReport {

    /**
     * delay evaluation result.
     */
    public int delayEvaluation = 3;
    /**
     * the score of delay evaluation, default for invalid.
     */
    public int delayScore = -1;
    /**
     * network quality evaluation result.
     */

    public int netQuality;
    /**
     * stability evaluation result.
     */
    public int stabilityEvaluation = 3;
    /**
     * the score of stability evaluation, default for invalid.
     */
    public int stabilityScore = -1;

    /**
     * @param netQuality network quality evaluation result.
     */
    public NetQualityReport(int netQuality) {
        // The two evaluations start at 3 and the scores at -1 until enough recent reports exist.
        this.netQuality = netQuality;
    }

    /**
     *
     * @return text of {@link #netQuality}
     */
    public String describeNetQuality() {
        return QualityText.toText(this.netQuality);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NetQualityReport{netQuality=");
        builder.append(QualityText.toText(this.netQuality));
        builder.append(", stabilityEvaluation=");
        builder.append(QualityText.toText(this.stabilityEvaluation));
        builder.append(", delayEvaluation=");
        builder.append(QualityText.toText(this.delayEvaluation));
        builder.append('}');
        return builder.toString();
    }
}
