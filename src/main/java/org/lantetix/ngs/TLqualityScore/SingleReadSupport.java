package org.lantetix.ngs.TLqualityScore;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Doubles;

/**
 * Support that one read gives to one breakend.
 */
public interface SingleReadSupport {
  /**
   * The break point orderings sort reads whose break point is null first.
   */
  Ordering<SingleReadSupport> ByEndStart=new Ordering<SingleReadSupport>() {
    public int compare(SingleReadSupport o1, SingleReadSupport o2) {
      return TLBreakPoint.ByEndStart.nullsFirst().compare(o1.getTLBreakPoint(), o2.getTLBreakPoint());
    }
  };
  Ordering<SingleReadSupport> ByStartEnd=new Ordering<SingleReadSupport>() {
    public int compare(SingleReadSupport o1, SingleReadSupport o2) {
      return TLBreakPoint.ByStartEnd.nullsFirst().compare(o1.getTLBreakPoint(), o2.getTLBreakPoint());
    }
  };

  Ordering<SingleReadSupport> ByBreakendQual = new Ordering<SingleReadSupport>() {
    @Override
    public int compare(SingleReadSupport left, SingleReadSupport right) {
      return Doubles.compare(left.getBreakendQual(), right.getBreakendQual());
    }
  };

  /**
   * Highest breakend quality first.
   */
  Ordering<SingleReadSupport> ByBreakendQualDesc = ByBreakendQual.reverse();


  /**
   * Quality of breakend.
   * This encapsulates both the sequence anchor quality and the mapping quality.
   */
  double getBreakendQual();
  /**
   * Location of the breakend this read supports.
   * This ranges over the uncertainty in the breakpoint.
   */
  TLBreakPoint getTLBreakPoint();
}
