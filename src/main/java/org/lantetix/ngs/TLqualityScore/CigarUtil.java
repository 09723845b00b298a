package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

public class CigarUtil {
  /**
   * 0 for an ordinary alignment. An imprecise anchor is marked by at most two aligned read bases
   * around a skipped (N) stretch, e.g. 1M98N1M; its width is the reference length it spans, 100
   * in that example.
   */
  public static int widthOfImprecision(Cigar cigar) {
    boolean skipped = false;
    int alignedBases = 0;
    for (CigarElement e : cigar.getCigarElements()) {
      if (e.getOperator() == CigarOperator.N) {
        skipped = true;
      } else if (e.getOperator().isAlignment()) {
        alignedBases += e.getLength();
      }
    }
    return (skipped && alignedBases <= 2) ? cigar.getReferenceLength() : 0;
  }
}
