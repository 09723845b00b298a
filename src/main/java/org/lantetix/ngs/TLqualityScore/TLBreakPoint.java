package org.lantetix.ngs.TLqualityScore;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

/**
 * A breakend on one reference: its direction and the range start..end of positions where the
 * break may lie.
 */
public class TLBreakPoint {
  public final int referenceIndex;
  public final TLBreakDirection direction1;
  public final int start;
  public final int end;

  public TLBreakPoint(int referenceIndex, TLBreakDirection direction, int position) {
    this(referenceIndex, direction, position, position);
  }

  private TLBreakPoint(int referenceIndex, TLBreakDirection direction, int start, int end) {
    this.referenceIndex = referenceIndex;
    this.direction1 = direction;
    this.start = start;
    this.end = end;
  }

  /**
   * Returns a copy widened by before positions ahead of the range and after positions behind it.
   * With relativeToDirection, ahead and behind follow the break direction, so a Backward break
   * is widened the other way round.
   */
  public TLBreakPoint adjustPosition(int before, int after, boolean relativeToDirection) {
    if (relativeToDirection && direction1 == TLBreakDirection.Backward) {
      return new TLBreakPoint(referenceIndex, direction1, start - after, end + before);
    }
    return new TLBreakPoint(referenceIndex, direction1, start - before, end + after);
  }

  public static final Ordering<TLBreakPoint> ByStartEnd = new Ordering<TLBreakPoint>() {
    public int compare(TLBreakPoint o1, TLBreakPoint o2) {
      int diff = Ints.compare(o1.referenceIndex, o2.referenceIndex);
      if (0 == diff) diff = Ints.compare(o1.start, o2.start);
      return 0 != diff ? diff : Ints.compare(o1.end, o2.end);
    }
  };

  public static final Ordering<TLBreakPoint> ByEndStart = new Ordering<TLBreakPoint>() {
    public int compare(TLBreakPoint o1, TLBreakPoint o2) {
      int diff = Ints.compare(o1.referenceIndex, o2.referenceIndex);
      if (0 == diff) diff = Ints.compare(o1.end, o2.end);
      return 0 != diff ? diff : Ints.compare(o1.start, o2.start);
    }
  };
}
