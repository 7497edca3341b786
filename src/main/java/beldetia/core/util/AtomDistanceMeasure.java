package beldetia.core.util;

public class AtomDistanceMeasure {
  /**
   * The smallest squared distance that is regarded as big enough.
   */
  private static final double REQUIRED_MIN_DIST_SQUARE = 1.8972800000000003;

  /**
   * This epsilon value means if two measurements with distances are
   * closer to each other more than this they can be regarded as comparable.
   * In other words, if <tt> |m1.minDistanceSqure - m2.minDistanceSquare| < EPSILON </tt>
   * <tt>m1</tt> and <tt>m2</tt> are regarded as comparable.
   */
  private static final double EPSILON = 0.18972800000000004;

  private double minDistanceSquare;
  private double distancePenalty;

  /**
   * Distance 0 never passes the threshold, and the maximal penalty loses every penalty tie-break.
   */
  public static AtomDistanceMeasure createWorstMeasure() {
    return new AtomDistanceMeasure(0, Double.MAX_VALUE);
  }
  AtomDistanceMeasure(double minDistanceSquare, double distancePenalty) {
    this.minDistanceSquare = minDistanceSquare;
    this.distancePenalty = distancePenalty;
  }

  public boolean isDistanceBigEnough() {
    return minDistanceSquare >= REQUIRED_MIN_DIST_SQUARE;
  }

  /**
   * Returns true, if this measurement has a better distance then
   * the given one <tt>other</tt>.
   * A distance value is considered to be better, if it has an
   * appropriate big value.
   * Furthermore the distance penalty value is preferred to be smaller.
   */
  public boolean isBiggerDistance(AtomDistanceMeasure other) {
    // Below the threshold the larger distance wins unless both lie within EPSILON. For example,
    // 1.0 and 1.1 differ by 0.1, less than 0.19, so penalty decides. At or above the threshold
    // only penalty counts. Equal penalties return true in both directions.
    if (!this.isDistanceBigEnough()) {
        if (!other.isDistanceBigEnough()) {
          if ((this.minDistanceSquare - other.minDistanceSquare) > EPSILON)
            return true;
          else if ((other.minDistanceSquare - this.minDistanceSquare) > EPSILON)
            return false;
          else
            return distancePenalty <= other.distancePenalty;
        } else
          return false;
    } else // isDistanceBigEnough
      return !other.isDistanceBigEnough() || distancePenalty <= other.distancePenalty;
  }
}
