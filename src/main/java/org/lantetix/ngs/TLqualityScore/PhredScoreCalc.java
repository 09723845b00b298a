package org.lantetix.ngs.TLqualityScore;

public class PhredScoreCalc {
  /**
   * Error probability of a phred score: 10 gives 0.1, 20 gives 0.01.
   */
  public static double phredToPr(double phred) {
    return Math.pow(10, -phred / 10);
  }
}
