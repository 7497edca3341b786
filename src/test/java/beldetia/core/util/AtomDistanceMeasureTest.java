/*
 * Checks the ordering that isBiggerDistance gives to AtomDistanceMeasure values built from a
 * distance and a penalty, including against createWorstMeasure.
 */
package beldetia.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class AtomDistanceMeasureTest {

    @Test
    public void bothTooCloseComparesDistanceOutsideEpsilonAndPenaltyInside() {
        AtomDistanceMeasure far = new AtomDistanceMeasure(1.5, 10);
        AtomDistanceMeasure near = new AtomDistanceMeasure(1.0, 1);
        // Distances 1.5 and 1.0 are compared by distance with the penalties ignored; 1.0 and 1.1
        // are compared by penalty, so 1.0 with penalty 1 wins over 1.1 with penalty 2.
        assertTrue(far.isBiggerDistance(near));
        assertFalse(near.isBiggerDistance(far));
        AtomDistanceMeasure alike = new AtomDistanceMeasure(1.1, 2);
        assertTrue(near.isBiggerDistance(alike));
        assertFalse(alike.isBiggerDistance(near));
    }

    @Test
    public void tooCloseLosesToBigEnoughAndBigEnoughIsComparedByPenalty() {
        AtomDistanceMeasure big = new AtomDistanceMeasure(2.0, 100);
        AtomDistanceMeasure small = new AtomDistanceMeasure(1.5, 0);
        // 2.0 wins over 1.5 even though its penalty is 100 against 0.
        assertFalse(small.isBiggerDistance(big));
        assertTrue(big.isBiggerDistance(small));
        AtomDistanceMeasure bigger = new AtomDistanceMeasure(50.0, 200);
        // Between 2.0 and 50.0 the lower penalty, 100, wins over the larger distance.
        assertTrue(big.isBiggerDistance(bigger));
        assertFalse(bigger.isBiggerDistance(big));
        assertTrue(small.isBiggerDistance(AtomDistanceMeasure.createWorstMeasure()));
    }
}
