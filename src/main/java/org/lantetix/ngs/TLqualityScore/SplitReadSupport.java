package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Support from a read split between this alignment and one named in its SA tag. The break is at
 * the alignment's end (Forward) when the other part of the read follows it, else at its start.
 */
public class SplitReadSupport implements SingleReadSupport {
  private final TLBreakPoint location;
  private final int splitLength;
  private final int mapq;

  private SplitReadSupport(TLBreakPoint location, int splitLength, int mapq) {
    this.location = location;
    this.splitLength = splitLength;
    this.mapq = mapq;
  }

  /**
   * One support per alignment in the SA tag, none without it. A malformed tag throws
   * IllegalArgumentException.
   */
  public static List<SplitReadSupport> create(SAMRecord record) {
    List<SplitReadSupport> rst = new ArrayList<>();
    int[] own = readInterval(record.getCigar());
    for (SAMRecord other : SAMUtils.getOtherCanonicalAlignments(record)) {
      int[] split = readInterval(other.getCigar());
      if (other.getReadNegativeStrandFlag() != record.getReadNegativeStrandFlag()) {
        // bring the other part into this record's orientation
        split = new int[] {split[2] - split[1], split[2] - split[0], split[2]};
      }
      boolean atEnd = split[0] + split[1] > own[0] + own[1];
      TLBreakPoint location = atEnd
        ? new TLBreakPoint(record.getReferenceIndex(), TLBreakDirection.Forward, record.getAlignmentEnd())
        : new TLBreakPoint(record.getReferenceIndex(), TLBreakDirection.Backward, record.getAlignmentStart());
      rst.add(new SplitReadSupport(location, split[1] - split[0],
        Math.min(record.getMappingQuality(), other.getMappingQuality())));
    }
    return rst;
  }

  /**
   * Aligned part of the read as {first aligned offset, end offset, read length with clips}.
   */
  private static int[] readInterval(Cigar cigar) {
    int length = 0;
    int leading = 0;
    int trailing = 0;
    boolean aligned = false;
    for (CigarElement e : cigar.getCigarElements()) {
      CigarOperator op = e.getOperator();
      if (op.isClipping()) {
        if (aligned) trailing += e.getLength();
        else leading += e.getLength();
      } else {
        aligned = true;
      }
      if (op.isClipping() || op.consumesReadBases()) length += e.getLength();
    }
    return new int[] {leading, length - trailing, length};
  }

  /**
   * The calibrated soft clip quality of the split-off length, capped by both mapping qualities.
   */
  @Override
  public double getBreakendQual() {
    return Math.min(CigarMetricsOps.getPhredQuality(splitLength, CigarOperator.SOFT_CLIP), mapq);
  }

  @Override
  public TLBreakPoint getTLBreakPoint() {
    return location;
  }
}
