package com.quavatro.iknetevaluator.common;

/**
 * Text of the quality and evaluation codes set by ScoreCalculator; sent as net_status.
 */
public class QualityText {

    public static String toText(int quality) {
        // Code 3 and any value not listed map to UNKNOWN.
        switch (quality) {
            case 1:
                return "GOOD";
            case 2:
                return "BAD";
            case 4:
                // good delay, bad stability
                return "UNSTABLE";
            case 5:
                return "OFFLINE";
            default:
                return "UNKNOWN";
        }
    }
}
