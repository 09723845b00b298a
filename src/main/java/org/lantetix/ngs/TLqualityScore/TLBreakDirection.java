package org.lantetix.ngs.TLqualityScore;

/**
 * Side of the read at which a break lies: Forward at the read's end, Backward at its start.
 */
public enum TLBreakDirection {
  Forward,
  Backward
}
