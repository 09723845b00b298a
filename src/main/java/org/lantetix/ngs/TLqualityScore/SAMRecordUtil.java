/*
 * Both public getters pass the read's CIGAR elements to one scan, read from the front or from the
 * back.
 */
package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.List;

/**
 * Soft clip lengths at either end of a read; hard clips around them are ignored.
 */
public class SAMRecordUtil {
  public static int getStartSoftClipLength(SAMRecord record) {
    return softClipLength(record.getCigar().getCigarElements(), false);
  }

  public static int getEndSoftClipLength(SAMRecord record) {
    return softClipLength(record.getCigar().getCigarElements(), true);
  }

  /**
   * Skips hard clips and stops at the first other element. For 5H10S80M the start gives 10, and
   * the end gives 0 because 80M is met first. An empty CIGAR gives 0.
   */
  private static int softClipLength(List<CigarElement> elements, boolean fromEnd) {
    int n = elements.size();
    for (int i = 0; i < n; i++) {
      CigarElement e = elements.get(fromEnd ? n - 1 - i : i);
      if (e.getOperator() == CigarOperator.SOFT_CLIP) return e.getLength();
      if (e.getOperator() != CigarOperator.HARD_CLIP) return 0;
    }
    return 0;
  }
}
