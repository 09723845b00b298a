package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Support from one soft-clipped read end. The aligned bases form the anchor and the clipped bases
 * are the untemplated sequence.
 */
public class SoftClipReadSupport  implements SingleReadSupport {
  private final int clipLength;
  private final SAMRecord record;
  private final TLBreakPoint location;
  private final byte anchorBases[];
  private final byte anchorQuals[];
  private final String untemplated;
  private final byte breakendBases[];
  private final byte breakendQuals[];
  private final boolean isUnanchored;
  protected static final boolean INCLUDE_CLIPPED_ANCHORING_BASES = false;

  /**
   * All offsets are half-open read ranges [start, end). The breakend is the anchor, and the mate
   * breakend is the clipped bases, which must directly adjoin the anchor.
   */
  protected SoftClipReadSupport(SAMRecord record, TLBreakPoint location, int breakendStart, int breakendEnd,
                                int mateBreakendStart, int mateBreakendEnd, int anchorWidthOfImprecision) {

    // Both consensus bounds take one value, giving an empty region at the outer edge of the clip.
    // With read length 100 and a 20-base end clip: anchor [0,80), clip [80,100), consensus 100.
    int consensusBreakendStart = breakendStart < mateBreakendStart ? mateBreakendEnd : mateBreakendStart;
    int consensusBreakendEnd = breakendStart < mateBreakendStart ? mateBreakendEnd : mateBreakendStart;
    assert (breakendEnd == mateBreakendStart || breakendStart == mateBreakendEnd);
    assert (mateBreakendEnd == consensusBreakendStart || consensusBreakendEnd == mateBreakendStart);
    if (IntervalUtil.overlapsClosed(breakendStart, breakendEnd - 1,
      consensusBreakendStart, consensusBreakendEnd - 1)) {
      // shrink consensus region by insertLength.
      // in the case of forward breakpoint directions, this is the distance from the consensued region end to the start of the mate breakend
      int insertSize = mateBreakendStart - mateBreakendEnd;
      if (breakendStart < consensusBreakendStart) {
        // shrink region from mate breakend start
        mateBreakendEnd += insertSize;
        consensusBreakendStart += insertSize;
      } else {
        // shrink region from breakend end
        consensusBreakendEnd -= insertSize;
        mateBreakendStart -= insertSize;
      }
    }
    // Adjust breakpoint location if anchor is imprecise
    if (anchorWidthOfImprecision > 0) {
      // For an imprecise anchor, the anchor collapses to the single offset furthest from the clip,
      // and the location shifts by width-1 (never below 0). Width 3 shifts it by 2.
      if (anchorWidthOfImprecision > 0) {
        assert (breakendEnd - breakendStart == Math.min(2, anchorWidthOfImprecision));
        // adjust breakpoint location to the position furthest from consensus
        if (mateBreakendStart >= breakendStart) {
          breakendStart = breakendEnd;
        } else {
          breakendEnd = breakendStart;
        }
      }
      // Shift location based on forward shift. May not be accurate if cigar operators are different, but this case should sitll provide
      // an approximation of uncertainty
      location = location.adjustPosition(Math.max(0,anchorWidthOfImprecision - 1),0,true);
    }

    // Any offset that is negative, reversed, beyond the read length, or not adjoining the
    // consensus throws. collectSplitAndClippedReads catches this and skips the read's remaining
    // support.
    if (breakendStart < 0)
      throw new IllegalArgumentException();
    if (breakendEnd < 0)
      throw new IllegalArgumentException();
    if (mateBreakendStart < 0)
      throw new IllegalArgumentException();
    if (breakendEnd < breakendStart)
      throw new IllegalArgumentException();
    if (mateBreakendEnd < mateBreakendStart)
      throw new IllegalArgumentException();
    if (consensusBreakendEnd < consensusBreakendStart)
      throw new IllegalArgumentException();
    if (breakendEnd > record.getReadLength())
      throw new IllegalArgumentException();
    if (mateBreakendEnd > record.getReadLength())
      throw new IllegalArgumentException();
    if (consensusBreakendEnd > record.getReadLength())
      throw new IllegalArgumentException();
    if (!(mateBreakendEnd == consensusBreakendStart || mateBreakendStart == consensusBreakendEnd))
      throw new IllegalArgumentException();

    this.record = record;
    this.location = location;
    // The clipped bases are decoded as US-ASCII.
    this.untemplated = new String(
      Arrays.copyOfRange(this.record.getReadBases(), mateBreakendStart, mateBreakendEnd), StandardCharsets.US_ASCII);
    this.anchorBases = Arrays.copyOfRange(this.record.getReadBases(), breakendStart, breakendEnd);
    this.breakendBases = Arrays.copyOfRange(this.record.getReadBases(), Math.min(consensusBreakendStart, mateBreakendStart), Math.max(consensusBreakendEnd, mateBreakendEnd));
    // Reads without base qualities get null quality arrays.
    if (this.record.getBaseQualities() == SAMRecord.NULL_QUALS || this.record.getBaseQualities() == null) {
      this.anchorQuals = null;
      this.breakendQuals = null;
    } else {
      this.anchorQuals = Arrays.copyOfRange(this.record.getBaseQualities(), breakendStart, breakendEnd);
      this.breakendQuals = Arrays.copyOfRange(this.record.getBaseQualities(), Math.min(consensusBreakendStart, mateBreakendStart), Math.max(consensusBreakendEnd, mateBreakendEnd));
    }
    this.isUnanchored=anchorWidthOfImprecision>0;
    // Clip length selects the calibrated phred quality. A clip of [80,100) gives 20.
    this.clipLength = mateBreakendEnd - mateBreakendStart;
  }

  /**
   * Throws IllegalArgumentException when the read has no bases.
   */
  public static SoftClipReadSupport create(TLBreakDirection breakDir, SAMRecord record) {
    if (record.getReadBases() == null || record.getReadBases() == SAMRecord.NULL_SEQUENCE)
      throw new IllegalArgumentException("Missing read bases");
    SoftClipReadSupport rst = null;
    // for local transloc. directions, the anchor is the start of the read. for discordant pairs its the end of read
    int softClipWidthOfImprecision = CigarUtil.widthOfImprecision(record.getCigar());
    // Backward places the break at the alignment start and takes the start clip as untemplated.
    // Forward uses the alignment end and the end clip.
    if (breakDir == TLBreakDirection.Backward) {
      rst = new SoftClipReadSupport(record,
        new TLBreakPoint(record.getReferenceIndex(), breakDir, record.getAlignmentStart()),
        SAMRecordUtil.getStartSoftClipLength(record), record.getReadLength() - SAMRecordUtil.getEndSoftClipLength(record),
        0, SAMRecordUtil.getStartSoftClipLength(record), softClipWidthOfImprecision);
    } else {
     rst = new SoftClipReadSupport(record,
        new TLBreakPoint(record.getReferenceIndex(), breakDir, record.getAlignmentEnd()),
        SAMRecordUtil.getStartSoftClipLength(record),
        record.getReadLength() - SAMRecordUtil.getEndSoftClipLength(record),
        record.getReadLength() - SAMRecordUtil.getEndSoftClipLength(record),
        record.getReadLength(), softClipWidthOfImprecision);
    }
    return rst;
  }


  /**
   * Breakend quality is the minimum of the phred quality calibrated for the soft clip length
   * and the mapping quality of the record.
   */
  @Override
  public double getBreakendQual() {
    // Capped by mapping quality. A calibrated 40 with MAPQ 25 gives 25.
    return Math.min(CigarMetricsOps.getPhredQuality(clipLength, CigarOperator.SOFT_CLIP), record.getMappingQuality());
  }

  @Override
  public TLBreakPoint getTLBreakPoint() {
    return location;
  }
  
}
