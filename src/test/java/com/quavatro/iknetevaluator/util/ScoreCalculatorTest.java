package com.quavatro.iknetevaluator.util;

import static org.junit.Assert.assertEquals;

import com.quavatro.iknetevaluator.model.RttReport;
import com.quavatro.iknetevaluator.model.TcpRttReport;

import org.junit.Test;

import java.util.LinkedList;

public class ScoreCalculatorTest {

    /**
     * The worked example: 5 rated reports with two quality changes give 100 - 2 * 100 * weight / 4,
     * the weight being 1 within 5 s, 0.6 within 10 s and 0.36 within 15 s of the change.
     */
    @Test
    public void stabilityWeighsEachChangeByItsAge() {
        long now = System.currentTimeMillis();
        // Two changes, weight 1 at 4 s: 100 - 2 * 100 * 1 / 4 = 50. With 0.6 at 8 s: 100 - 30 =
        // 70. With 0.36 at 13 s: 100 - 18 = 82.
        assertEquals(50, ScoreCalculator.evaluateQuality(now, twoChangesAt(now, 4000)).stabilityScore);
        assertEquals(70, ScoreCalculator.evaluateQuality(now, twoChangesAt(now, 8000)).stabilityScore);
        assertEquals(82, ScoreCalculator.evaluateQuality(now, twoChangesAt(now, 13000)).stabilityScore);
    }

    /** Oldest first: good, good and bad at the given age, then two good reports of the last second. */
    private static LinkedList<RttReport> twoChangesAt(long now, long age) {
        LinkedList<RttReport> reports = new LinkedList<>();
        for (double rtt : new double[]{50, 50, 1500, 50, 50}) {
            TcpRttReport report = new TcpRttReport(rtt);
            // The first three reports are stamped now - age; the fourth is stamped now - 1000 and
            // the fifth now.
            report.timestamp = now - (reports.size() < 3 ? age : 1000 * (4 - reports.size()));
            reports.add(report);
        }
        return reports;
    }
}
