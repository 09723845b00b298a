/*
 * Holds one aligned read anchored at a candidate breakpoint: its name, bases, qualities, flags,
 * CIGAR and mapping quality, plus the reference location inherited from SimpleLocation.
 * getSequenceIndex walks the CIGAR to turn the reference breakPoint into a read offset.
 * setBreakStartStop caches that offset and a window around it; getBreakSequence and
 * getBreakAverageQualityDifference fill these lazily, with -1 meaning not yet computed. Bases are
 * reverse-complemented, and quality windows mirrored, when the read's reverse-strand flag
 * disagrees with the break's strand. verifyPairOfRecordsMatch compares two records by read name
 * or, failing that, by lining up their oriented bases on the cached break offsets.
 */
package com.telvizo.inspector;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMFlag;
import htsjdk.samtools.SAMRecord;

import java.io.Serializable;
import java.util.Arrays;


public class LocatedSAMRecord extends SimpleLocation implements Serializable {
    /**
     * Window sizes shared by every instance: the clipped side of an LS or RS break gets
     * minOverHang bases, while the other side and every other type get flankingLength.
     */
    public static int minOverHang = 20;
    public static int minInDel = 12;
    public static int flankingLength = 15;
    final String readName;
    final byte[] bases;
    final byte[] quals;
    final Cigar cigar;
    boolean isPrimaryRecord;
    /**
     * Reference position of the break, which getSequenceIndex maps into the read.
     */
    int breakPoint;


    /**
     * Cached read offset of the break, and the start and stop of the window around it; index stays
     * -1 until setBreakStartStop finds the break in the read.
     */
    int index;
    int start;
    int stop;
    /**
     * Rounded mean base quality before and after the break; both are -1 until
     * getBreakAverageQualityDifference fills them.
     */
    short aveQual1;
    short aveQual2;
    int flags;
    int mapq;

    /**
     * Phred+33 offset used to print qualities as ASCII.
     */
    static final int QUALITY_OFFSET = 33;
    public static final String signature = "LocatedSAMRecord";
    /**
     * Largest edit distance verifyPairOfRecordsMatch accepts between the overlapping parts of two
     * reads.
     */
    static int maxTestDistance = 5;

    public LocatedSAMRecord() {
        super();
        readName = null;
        bases = quals = null;
        cigar = null;
    }


    public LocatedSAMRecord(String chromosome, int location, char strand, Cigar cigar, int extent, Type type, int breakPoint,
                            SAMRecord rec, boolean isPrimaryRecord) {
        super(chromosome, location, strand, extent, type);
        readName = rec.getReadName();
        bases = rec.getReadBases();
        quals = rec.getBaseQualities();
        flags = rec.getFlags();
        this.cigar = cigar;
        this.isPrimaryRecord = isPrimaryRecord;
        this.breakPoint = breakPoint;
        // -1 marks the break window and the quality averages as not yet computed; they are filled
        // on first use.
        index = -1;
        aveQual1 = aveQual2 = -1;
        mapq = rec.getMappingQuality();
    }


    public LocatedSAMRecord(String chromosome, int location, char strand, Cigar cigar, int extent, Type type, int breakPoint, String name,
                            byte[] bases, byte[] quals, int flags, boolean canonical, int mapq) {
        super(chromosome, location, strand, extent, type);
        readName = name;
        this.bases = bases;
        this.quals = quals;
        this.flags = flags;
        this.cigar = cigar;
        this.isPrimaryRecord = canonical;
        this.breakPoint = breakPoint;
        index = -1;
        aveQual1 = aveQual2 = -1;
        this.mapq = mapq;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toStringBuffer(buf, majorFieldSeparator);
        return buf.toString();
    }

    public void toStringBuffer(StringBuffer buf, String sep) {

        buf.append(signature).append(sep);
        super.toStringBuffer(buf, sep);
        buf.append(sep);
        buf.append(readName).append(sep);
        buf.append(flags).append(sep);
        buf.append(cigar.toString()).append(sep);
        buf.append(new String(bases)).append(sep);
        byte[] qualStr = new byte[quals.length];
        // Stored qualities are raw Phred values, and adding 33 gives the usual printable encoding,
        // so 30 prints as '?'.
        for (int i = 0; i < quals.length; ++i) qualStr[i] = (byte) (quals[i] + QUALITY_OFFSET);
        buf.append(new String(qualStr)).append(sep);
        // P for a primary record, S otherwise.
        buf.append(isPrimaryRecord ? "P" : "S").append(sep);
        buf.append(breakPoint);
    }


    // Offset in the read sequence that corresponds to the reference position breakPoint.
    int getSequenceIndex() {

        // The local index shadows the cached field, so this method only reads object state.
        int ret = -1;
        int index = 0;
        int chromoIdx = location;

        // A read that starts right of the break cannot reach it, so -1 is returned.
        if (location > breakPoint)
            return ret;

        for (int iCigarElement = 0; iCigarElement < cigar.numCigarElements(); ++iCigarElement) {

            int chromoIdxNext = chromoIdx;
            int indexNext = index;

            CigarElement cElem = cigar.getCigarElement(iCigarElement);
            switch (cElem.getOperator()) {
                case M:
                case EQ:
                case X:
                    indexNext += cElem.getLength();
                    chromoIdxNext += cElem.getLength();
                    break;
                case S:
                    index += cElem.getLength();
                    continue;
                case D:
                    chromoIdxNext += cElem.getLength();
                    break;
                case H:
                    continue;
                case N:
                    chromoIdxNext += cElem.getLength();
                    break;
                case I:
                    indexNext += cElem.getLength();
                    break;
                default:
                    break;
            }
            // Once an element reaches the break, the offset is interpolated inside it if it
            // consumes read bases; otherwise (a deletion or skip) the read offset at its start is
            // used. Example: location 100, 5S50M, breakPoint 120: S gives index 5, M reaches 150
            // >= 120, so ret = 5 + (120 - 100) = 25.
            if (indexNext - index > 0 && chromoIdxNext >= breakPoint) {
                ret = index + (breakPoint - chromoIdx);
                break;
            } else if (chromoIdxNext >= breakPoint) {
                ret = index;
                break;
            }
            chromoIdx = chromoIdxNext;
            index = indexNext;
        }
        return ret;
    }


    /**
     * Caches the break offset and clips a window of left bases before it and right bases after it
     * to the sequence bounds. Example: an LS break at index 25 in 100 bases has left 20 and right
     * 15, giving start 5 and stop 40; index 95 would give stop 100.
     */
    private synchronized void setBreakStartStop(String sequence) {

        index = getSequenceIndex();

        int left = getLeftBreakExtent();
        int right = getRightBreakExtent();

        start = (index < left) ? 0 : index - left;
        stop = (index >= sequence.length() - right) ? sequence.length() : index + right;
    }

    public boolean getRecordNegativeStrandFlag() {
        if ((flags & SAMFlag.READ_REVERSE_STRAND.intValue()) != 0) {
            return true;
        }
        return false;
    }

    public int rawBreakIndex() {

        // Keeps only the strand and mate-order bits, so the flip test below ignores every other
        // flag.
        int orientation = flags & (SAMFlag.READ_REVERSE_STRAND.intValue() | SAMFlag.FIRST_OF_PAIR.intValue() | SAMFlag.SECOND_OF_PAIR.intValue());

        // Flips when read 2 is forward or read 1 is reverse; the offset is then counted from the
        // other end, so 100 bases with offset 25 gives 75.
        boolean strandFlip = orientation == SAMFlag.SECOND_OF_PAIR.intValue()
                || orientation == (SAMFlag.READ_REVERSE_STRAND.intValue() | SAMFlag.FIRST_OF_PAIR.intValue());

        return strandFlip ? bases.length - getSequenceIndex() : getSequenceIndex();
    }

    public String getBreakSequence() {
        String retString = new String(bases);

        // The read strand comes from the SAM flag; if it differs from the break's strand, the
        // bases are reverse-complemented so the window reads in break orientation.
        char strandOfRecord = (flags & SAMFlag.READ_REVERSE_STRAND.intValue()) == 0 ? '+' : '-';

        if (strandOfRecord != strand)
            retString = GenomicSequenceUtils.reverseComplement(retString);

        // The window and the averages are computed on the first call and reused afterwards.
        if (0 > index) this.setBreakStartStop(retString);
        if (0 > aveQual1) this.getBreakAverageQualityDifference();


        return retString.substring(this.start, this.stop);
    }

    public byte[] getBases() {
        char strandOfRecord = (flags & SAMFlag.READ_REVERSE_STRAND.intValue()) == 0 ? '+' : '-';

        if (strandOfRecord != strand) {
            return (GenomicSequenceUtils.reverseComplement(bases));
        }

        return bases;
    }

    public int getBreakAverageQualityDifference() {

        // Computes the window on the bases as stored if it is not already cached.
        if (0 > index) this.setBreakStartStop(new String(bases));
        // A record that does not reach its break has no window: aveQual1 and aveQual2 stay -1.
        if (0 > index) return 0;

        char strandOfRecord = (flags & SAMFlag.READ_REVERSE_STRAND.intValue()) == 0 ? '+' : '-';

        int localStart;
        int localIdx;
        int localStop;


        // start, index and stop are in break orientation, so when the read is reversed relative to
        // the break the window is mirrored onto the stored quality order. Example: with 100
        // qualities, start 5, index 25 and stop 40 become 60, 75 and 95.
        if (strandOfRecord != strand) {
            localStart = quals.length - stop;
            localIdx = quals.length - index;
            localStop = quals.length - start;
        } else {
            localStart = start;
            localIdx = index;
            localStop = stop;
        }

        aveQual1 = 0;
        for (int i = localStart; i < localIdx; ++i) aveQual1 += quals[i];
        // Adding 0.5 before the cast rounds the mean to the nearest integer.
        aveQual1 = (short) (0.5 + ((double) aveQual1) / (localIdx - localStart));

        aveQual2 = 0;
        for (int i = localIdx; i < localStop; ++i) aveQual2 += quals[i];
        aveQual2 = (short) (0.5 + ((double) aveQual2) / (localStop - localIdx));

        // Positive when the bases after the break have a higher mean quality than those before it.
        return aveQual2 - aveQual1;
    }


    /**
     * For LS the right side is the flank and the left side is the overhang; RS swaps the two, and
     * every other type uses the flank on both sides.
     */
    private int getRightBreakExtent() {
        int ret = -1;
        switch (type) {
            case LS:
                ret = flankingLength;
                break;
            case RS:
                ret = minOverHang;
                break;
            default:
                ret = flankingLength;
                break;

        }
        return ret;
    }

    private int getLeftBreakExtent() {
        int ret = -1;
        switch (type) {
            case LS:
                ret = minOverHang;
                break;
            case RS:
                ret = flankingLength;
                break;
            default:
                ret = flankingLength;
                break;

        }

        return ret;
    }

    public boolean isPrimaryAlignment() {
        return isPrimaryRecord;
    }


    static boolean verifyPairOfRecordsMatch(LocatedSAMRecord rec1, LocatedSAMRecord rec2) {
        // Two records of the same read match only if exactly one of type or strand differs; if
        // both are equal or both differ, the pair is rejected.
        if (rec1.readName.equals(rec2.readName)) {
            if (rec1.type == rec2.type && rec1.strand == rec2.strand)
                return false;
            if (rec1.type != rec2.type && rec1.strand != rec2.strand)
                return false;
            return true;
        }

        byte[] s1 = rec1.getBases();
        byte[] s2 = rec2.getBases();

        byte[] aln1;
        byte[] aln2;

        // Shifts the reads so their cached break offsets line up, then cuts both to the shared
        // overlap. Example: with rec1.index 10 and rec2.index 25, s2 is taken from position 15,
        // trimmed to s1's length and compared with the prefix of s1 of the same length.
        if (rec1.index <= rec2.index) {
            aln1 = Arrays.copyOfRange(s2, rec2.index - rec1.index, s2.length);
            aln1 = (s1.length < aln1.length) ? Arrays.copyOfRange(aln1, 0, s1.length) : aln1;
            aln2 = Arrays.copyOfRange(s1, 0, aln1.length);
        } else {
            aln2 = Arrays.copyOfRange(s1, rec1.index - rec2.index, s1.length);
            aln2 = (aln2.length > s2.length) ? Arrays.copyOfRange(aln2, 0, s2.length) : aln2;
            aln1 = Arrays.copyOfRange(s2, 0, aln2.length);
        }

        // The overlap must differ by at most maxTestDistance edits and must not be flagged by
        // checkForRepeats.
        if (maxTestDistance < GenomicSequenceUtils.levenshteinDistance(new String(aln2), new String(aln1))) return false;
        if (GenomicSequenceUtils.checkForRepeats(aln2)) return false;

        return true;
    }

    public String getReadName() {
        return readName;
    }
}
