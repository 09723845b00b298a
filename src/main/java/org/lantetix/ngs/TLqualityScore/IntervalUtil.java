package org.lantetix.ngs.TLqualityScore;

public class IntervalUtil {
  /**
   * True when the closed intervals [start1, end1] and [start2, end2] share a position.
   */
  public static boolean overlapsClosed(int start1, int end1, int start2, int end2) {
    return start1 <= end2 && start2 <= end1;
  }
}
