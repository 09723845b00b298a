/*
 * Tests single rules of the inspector: location binning, BED coverage with padding, merging mates
 * into a breakend line, and classifying a read pair. They also cover the text round trip of break
 * types, the read offset of a break and the allele count of a built VCF line. Inputs are built
 * directly from htsjdk objects and small constructors, without a BAM.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InspectorRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void locationsAreBinnedToTheNearestMultipleOf800InTwoSteps() {
        Inspector ins = new Inspector();
        // 400 goes up to 800 rather than down to 0.
        assertEquals(800, ins.roundOffLocation(1000));
        // 300 from 1600 is more than a third of the bin: retried from 1700
        assertEquals(1600, ins.roundOffLocation(1300));
        assertEquals(800, ins.roundOffLocation(400));
    }

    @Test
    public void coverageFollowsThePaddedRegions() throws Exception {
        Inspector ins = new Inspector();
        // With no design loaded, every position counts as covered and is marked by the empty
        // string. Once a BED has been read, null means not covered.
        assertEquals("", ins.isCovered("chr1", 10));
        File bed = tmp.newFile("design.bed");
        // The browser line is skipped. The region without a name reports "*", and the named region
        // reports its name.
        Files.write(bed.toPath(), "browser position chr1\nchr1\t5000\t6000\nchr1\t1000\t2000\tr1\n".getBytes());
        ins.readCoveredBedFile(bed.getPath());
        // The region 1000..2000 is padded 100 on each side: 899 is out, 900 and 2099 are in, and
        // 2100 is out. So the covered range is [start-100, end+100).
        assertNull(ins.isCovered("chr1", 899));
        assertEquals("r1", ins.isCovered("chr1", 900));
        assertEquals("r1", ins.isCovered("chr1", 2099));
        assertNull(ins.isCovered("chr1", 2100));
        assertEquals("*", ins.isCovered("chr1", 5500));
        assertNull(ins.isCovered("chr2", 1500));
    }

    static StructuralVariantContext breakend(String id, String alt, String mateId) {
        return new StructuralVariantContext(new VariantContextBuilder().chr("chr1").start(100).stop(100).id(id)
                .alleles(Arrays.asList(Allele.create("A", true), Allele.create(alt, false)))
                .attribute("MATEID", mateId).make());
    }

    @Test
    public void combineMateAddsOnlyNewMates() {
        // combineMate returns the number of mates it added. The same MATEID adds nothing. A new
        // mate under the same ID adds one MATEID and one ALT allele. A line with a different ID
        // adds nothing. That leaves two mates and three alleles: the REF and two ALTs.
        StructuralVariantContext line = breakend("M000_0", "A[chr2:500[", "M000_1");
        assertEquals(0, line.combineMate(breakend("M000_0", "A[chr2:500[", "M000_1")));
        assertEquals(1, line.combineMate(breakend("M000_0", "A[chr3:900[", "M004_1")));
        assertEquals(0, line.combineMate(breakend("M009_0", "A[chr4:900[", "M009_1")));
        assertEquals(2, line.getNumMates());
        assertEquals(Arrays.asList("M000_1", "M004_1"), line.getAttributeAsStringList("MATEID", ""));
        assertEquals(3, line.getAlleles().size());
    }

    @Test
    public void aPairOnOneReferenceIsNoComplexBreakWhateverTheReferenceIndex() throws Exception {
        // 201 contigs put the read on reference index 200 and its mate on 200 or 199, so the rule
        // is checked with indexes that high.
        List<SAMSequenceRecord> contigs = new ArrayList<SAMSequenceRecord>();
        for (int i = 0; i < 201; i++)
            contigs.add(new SAMSequenceRecord("c" + i, 100000));
        SAMFileHeader header = new SAMFileHeader(new SAMSequenceDictionary(contigs));
        Inspector ins = new Inspector();
        for (String mateChr : new String[] { "c200", "c199" }) {
            SAMRecord r = new SAMRecord(header);
            r.setReadName("p");
            r.setReferenceName("c200");
            r.setAlignmentStart(1000);
            r.setCigarString("100M");
            r.setReadPairedFlag(true);
            r.setMateReferenceName(mateChr);
            r.setMateAlignmentStart(1200);
            r.setInferredInsertSize(mateChr.equals("c200") ? 300 : 0);
            int[] stats = new int[8];
            // stats[5] must rise by one only when the mate lies on another reference. A mate on
            // the same reference with an insert size of 300 leaves it at 0.
            ins.processSAMRecordForLocation(r, 0, "c200", 1000, '+', r.getCigar(), 0, stats);
            assertEquals(mateChr, mateChr.equals("c200") ? 0 : 1, stats[5]);
        }
    }

    @Test
    public void everyBreakTypeSurvivesItsTextForm() {
        // Every type except Invalid must parse back from SimpleLocation's toString as the same
        // type.
        for (SimpleLocation.Type type : SimpleLocation.Type.values())
            if (SimpleLocation.Type.Invalid != type)
                assertEquals(type, SimpleLocation.parse(new SimpleLocation("chr1", 5000, '+', 30, type).toString()).type);
    }

    /**
     * Builds a 100-base read of all A with base quality 30 at every base. It is placed at
     * chr1:1000 on '+' with the given CIGAR, type, break point and primary flag.
     */
    static LocatedSAMRecord located(String name, String cigar, SimpleLocation.Type type, int breakPoint, boolean primary) {
        SAMRecord r = new SAMRecord(null);
        r.setReadName(name);
        r.setReadString(String.join("", Collections.nCopies(100, "A")));
        byte[] quals = new byte[100];
        Arrays.fill(quals, (byte) 30);
        r.setBaseQualities(quals);
        return new LocatedSAMRecord("chr1", 1000, '+', TextCigarCodec.decode(cigar), 30, type, breakPoint, r, primary);
    }

    @Test
    public void theBreakOffsetInTheReadFollowsEveryReferenceStep() {
        // spliced and =/X alignments: a right clip's break is the last aligned base, read offset 69
        assertEquals(69, located("r", "40M1000N30M30S", SimpleLocation.Type.RS, 2069, true).getSequenceIndex());
        // 40=1X29= also aligns 70 bases from 1000, so break 1069 is at read offset 69. In the
        // spliced case, 40M covers 1000..1039 and 1000N skips 1040..2039. 30M then ends at 2069,
        // which moves the break without moving the offset.
        assertEquals(69, located("r", "40=1X29=30S", SimpleLocation.Type.RS, 1069, true).getSequenceIndex());
        // a record that does not reach its break gets no quality window, so the inspector drops it
        LocatedSAMRecord before = located("r", "70M30S", SimpleLocation.Type.RS, 900, true);
        before.getBreakSequence();
        assertEquals(-1, before.aveQual1);
    }

    @Test
    public void theBuiltVariantCountsTheSameReadsAsItsTextLine() {
        // Two fragments, one primary and one not, are stored under the same key K. AC=2 in both
        // the INFO text and the built variant shows that the non-primary read is counted as well.
        SequenceBreak a = new SequenceBreak("chr1", 1069, '+', 30, SimpleLocation.Type.RS);
        a.storeFragment(located("r1", "70M30S", SimpleLocation.Type.RS, 1069, true), "K");
        a.storeFragment(located("r2", "70M30S", SimpleLocation.Type.RS, 1069, false), "K");
        SequenceBreak b = new SequenceBreak("chr2", 5000, '+', 30, SimpleLocation.Type.LS);
        VCFLine line = new VCFLine("M001", 0, a, "K", 10, 0, 1, b, 'G', 'A', "", 30.0);
        assertTrue(line.info, line.info.contains(";AC=2;"));
        assertEquals(2, line.svc.getAttributeAsInt("AC", 0));
    }
}
