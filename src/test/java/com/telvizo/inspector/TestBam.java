/*
 * One seeded Random draws both reference sequences and then the junction offsets, so each
 * construction writes the same reads. The constructor passes ordinary pairs straight to addPair
 * and split pairs through addJunctionPair, and addPair builds both mates with record for one
 * shared writer. The writer is not told the records are presorted, so it sorts them by coordinate
 * itself; closing it completes the BAM and its index.
 */
package com.telvizo.inspector;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Builds a small coordinate-sorted, indexed BAM: a seeded random reference of two chromosomes
 * with a balanced translocation between chr1:BREAK1 and chr2:BREAK2. Read pairs across each
 * junction are soft-clipped with SA tags naming the other side; ordinary pairs cover the rest.
 */
public class TestBam {
    static final int LENGTH = 12000;
    /**
     * Both breaks are the last 1-based base before the junction: ja reads run on chr1 up to 6000
     * and then on chr2 from 5001, and jb reads run on chr2 up to 5000 and then on chr1 from 6001.
     */
    public static final int BREAK1 = 6000;
    public static final int BREAK2 = 5000;
    static final int READ = 100;
    static final int INSERT = 300;
    public static final int JUNCTION_PAIRS = 12;

    public final File bam;

    public TestBam(File folder) {
        Random random = new Random(17);
        String chr1 = randomBases(random, LENGTH);
        String chr2 = randomBases(random, LENGTH);
        bam = new File(folder, "sample.bam");

        SAMFileHeader header = new SAMFileHeader();
        header.setSequenceDictionary(new SAMSequenceDictionary(Arrays.asList(
                new SAMSequenceRecord("chr1", LENGTH), new SAMSequenceRecord("chr2", LENGTH))));
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
                .makeBAMWriter(header, false, bam);

        // ordinary pairs, one every 25 bases on both chromosomes
        int n = 0;
        // The bound keeps each mate on the chromosome: the last start is 11676, with its mate at
        // 11876 ending at 11975, so there are 468 pairs per chromosome.
        for (int pos = 1; pos + INSERT <= LENGTH; pos += 25) {
            addPair(writer, header, "p" + n++, "chr1", pos, READ + "M", null, chr1.substring(pos - 1, pos - 1 + READ), "chr1", pos + INSERT - READ, chr1);
            addPair(writer, header, "p" + n++, "chr2", pos, READ + "M", null, chr2.substring(pos - 1, pos - 1 + READ), "chr2", pos + INSERT - READ, chr2);
        }
        // der1 = chr1 up to BREAK1, then chr2 after BREAK2; der2 = chr2 up to BREAK2, then chr1
        for (int i = 0; i < JUNCTION_PAIRS; i++) {
            // k is the number of bases left of the junction: i=0 gives 25 to 27 and i=11 gives 70
            // to 72, and the ja and jb pairs of one index share the same k.
            int k = 25 + (50 * i) / JUNCTION_PAIRS + random.nextInt(3);
            addJunctionPair(writer, header, "ja" + i, k, "chr1", BREAK1, chr1, "chr2", BREAK2, chr2);
            addJunctionPair(writer, header, "jb" + i, k, "chr2", BREAK2, chr2, "chr1", BREAK1, chr1);
        }
        writer.close();
    }

    /** Names of the pairs across the two junctions. */
    public static List<String> junctionReadNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < JUNCTION_PAIRS; i++) {
            names.add("ja" + i);
            names.add("jb" + i);
        }
        return names;
    }

    /**
     * One pair whose first read has k bases of the left chromosome before the junction and the
     * rest from the right one; its mate lies further along the right chromosome.
     */
    private void addJunctionPair(SAMFileWriter writer, SAMFileHeader header, String name, int k,
            String leftChr, int leftBreak, String left, String rightChr, int rightBreak, String right) {
        // Substrings are 0-based, so for a ja pair with k=30 this is chr1 bases 5971 to 6000
        // followed by chr2 bases 5001 to 5070.
        String bases = left.substring(leftBreak - k, leftBreak) + right.substring(rightBreak, rightBreak + READ - k);
        int leftStart = leftBreak - k + 1;
        int rightStart = rightBreak + 1;
        String leftCigar = k + "M" + (READ - k) + "S";
        String rightCigar = k + "S" + (READ - k) + "M";
        // The fragment spans INSERT bases along the derivative chromosome: it ends at
        // rightBreak+300-k, and the mate starts 99 bases earlier, at 5171 for k=30.
        int mateStart = rightBreak + INSERT - k - READ + 1;
        // The longer aligned part becomes the primary alignment and the shorter part is named only
        // in the SA tag; the mate always stays on the right chromosome.
        if (k >= READ / 2) {
            addPair(writer, header, name, leftChr, leftStart, leftCigar, rightChr + "," + rightStart + ",+," + rightCigar + ",60,0;",
                    bases, rightChr, mateStart, right);
        } else {
            addPair(writer, header, name, rightChr, rightStart, rightCigar, leftChr + "," + leftStart + ",+," + leftCigar + ",60,0;",
                    bases, rightChr, mateStart, right);
        }
    }

    private static void addPair(SAMFileWriter writer, SAMFileHeader header, String name, String chr, int pos,
            String cigar, String sa, String bases, String mateChr, int matePos, String mateRef) {
        SAMRecord first = record(header, name, chr, pos, cigar, bases, mateChr, matePos);
        // Proper pair needs the same chromosome and no SA tag, so junction pairs are improper even
        // when k is below 50 and both reads lie on the right chromosome.
        first.setFlags(0x1 | 0x40 | 0x20 | (chr.equals(mateChr) && null == sa ? 0x2 : 0));
        if (null != sa)
            first.setAttribute("SA", sa);
        SAMRecord second = record(header, name, mateChr, matePos, READ + "M",
                mateRef.substring(matePos - 1, matePos - 1 + READ), chr, pos);
        // & binds before |, so only the proper-pair bit is copied from the first read.
        second.setFlags(0x1 | 0x80 | 0x10 | first.getFlags() & 0x2);
        // The value is positive on the first read and negative on its mate: ordinary pairs get
        // 300, right-side junction primaries get 300-k, and cross-chromosome pairs get 0.
        int insert = chr.equals(mateChr) ? matePos + READ - pos : 0;
        first.setInferredInsertSize(insert);
        second.setInferredInsertSize(-insert);
        writer.addAlignment(first);
        writer.addAlignment(second);
    }

    private static SAMRecord record(SAMFileHeader header, String name, String chr, int pos, String cigar,
            String bases, String mateChr, int matePos) {
        SAMRecord r = new SAMRecord(header);
        r.setReadName(name);
        r.setReferenceName(chr);
        r.setAlignmentStart(pos);
        Cigar c = TextCigarCodec.decode(cigar);
        r.setCigar(c);
        r.setMappingQuality(60);
        r.setReadString(bases);
        byte[] quals = new byte[bases.length()];
        Arrays.fill(quals, (byte) 30);
        r.setBaseQualities(quals);
        r.setMateReferenceName(mateChr);
        r.setMateAlignmentStart(matePos);
        // AS is the aligned reference length, for example 60 for 60M40S.
        r.setAttribute("AS", c.getReferenceLength());
        return r;
    }

    private static String randomBases(Random random, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append("ACGT".charAt(random.nextInt(4)));
        return sb.toString();
    }
}
