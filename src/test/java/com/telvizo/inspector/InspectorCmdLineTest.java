/*
 * Runs InspectorCmdLine.main end to end on a TestBam built in a temporary folder. It reads back
 * the VCF, the sorted BAM, the details file and the files left in the folder. Two helpers index
 * VCF data lines by CHROM:POS and pull out one INFO value. The tests compare these against the
 * break positions that TestBam exposes.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InspectorCmdLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Data lines of a VCF by chromosome:position, each split into its columns. */
    static Map<String, String[]> vcfByPosition(File vcf) throws Exception {
        // A later line with the same chromosome and position replaces an earlier one in the map.
        Map<String, String[]> lines = new HashMap<String, String[]>();
        for (String line : Files.readAllLines(vcf.toPath())) {
            if (!line.startsWith("#")) {
                String[] cols = line.split("\t");
                lines.put(cols[0] + ":" + cols[1], cols);
            }
        }
        return lines;
    }

    /**
     * Returns the value of key in the INFO column, or null when it is absent. Matching on the key
     * plus '=' keeps a longer key that starts with it, or a bare flag, from matching.
     */
    static String info(String[] cols, String key) {
        for (String kv : cols[7].split(";"))
            if (kv.startsWith(key + "="))
                return kv.substring(key.length() + 1);
        return null;
    }

    @Test
    public void findsBothJunctionsOfABalancedTranslocation() throws Exception {
        TestBam data = new TestBam(tmp.getRoot());
        String out = new File(tmp.getRoot(), "out").getPath();
        InspectorCmdLine.main(new String[] { data.bam.getPath(), out });

        Map<String, String[]> vcf = vcfByPosition(new File(out + ".vcf"));
        // A balanced translocation gives two junctions, each with two breakends. The chr1 break at
        // BREAK1 pairs with chr2 one base past BREAK2, and the chr2 break at BREAK2 pairs with
        // chr1 one base past BREAK1.
        String a1 = "chr1:" + TestBam.BREAK1, b1 = "chr2:" + (TestBam.BREAK2 + 1);
        String a2 = "chr2:" + TestBam.BREAK2, b2 = "chr1:" + (TestBam.BREAK1 + 1);
        assertEquals(new HashSet<String>(Arrays.asList(a1, b1, a2, b2)), vcf.keySet());
        // Each breakend must name its partner's ID as MATEID and its partner's CHROM:POS as
        // MATEPOS. It must also have a positive QUAL and the FILTER value PASS.
        String[][] pairs = { { a1, b1 }, { b1, a1 }, { a2, b2 }, { b2, a2 } };
        for (String[] pair : pairs) {
            String[] line = vcf.get(pair[0]);
            assertEquals(vcf.get(pair[1])[2], info(line, "MATEID"));
            assertEquals(pair[1], info(line, "MATEPOS"));
            assertTrue(Double.parseDouble(line[5]) > 0);
            assertEquals("PASS", line[6]);
        }

        Set<String> junctionReads = new TreeSet<String>();
        // The sorted BAM must be indexed, and every record in it must carry a bk tag. Their base
        // names must equal TestBam's junction reads exactly.
        SamReader sorted = SamReaderFactory.makeDefault().open(new File(out + "_sorted.bam"));
        assertTrue(sorted.hasIndex());
        // records of split parts carry an _N suffix
        for (SAMRecord r : sorted) {
            assertNotNull(r.getAttribute("bk"));
            junctionReads.add(r.getReadName().replaceAll("_[0-9]+$", ""));
        }
        sorted.close();
        assertEquals(new TreeSet<String>(TestBam.junctionReadNames()), junctionReads);

        // The run must leave exactly these files: the input BAM, its index, the cigar metrics file
        // and the five outputs. Any leftover temporary file fails the test.
        Set<String> left = new TreeSet<String>(Arrays.asList(tmp.getRoot().list()));
        assertEquals(new TreeSet<String>(Arrays.asList("sample.bam", "sample.bai", "sample.bam.cigar_metrics",
                "out.vcf", "out.tab", "out.bam", "out_sorted.bam", "out_sorted.bai")), left);
    }

    @Test
    public void aDesignLimitsThePartnerSearchToItsRegions() throws Exception {
        TestBam data = new TestBam(tmp.getRoot());
        // only chr1:BREAK1 is covered: the other junction's breaks are not searched
        File bed = tmp.newFile("design.bed");
        // The BED has a track line before its one region. The region's fourth column names it, and
        // the details file reports that name for the covered break.
        Files.write(bed.toPath(), ("track name=design\nchr1\t" + TestBam.BREAK1 + "\t" + (TestBam.BREAK1 + 1)
                + "\tjunctionA\n").getBytes());
        File details = new File(tmp.getRoot(), "details.txt");
        String out = new File(tmp.getRoot(), "out").getPath();
        // -H names the details file that is read back below.
        InspectorCmdLine.main(new String[] { "-b", bed.getPath(), "-P0", "-H", details.getPath(),
                data.bam.getPath(), out });

        String covered = "chr1:" + TestBam.BREAK1, partner = "chr2:" + (TestBam.BREAK2 + 1);
        // Only the covered breakend and its partner reach the VCF; both breakends of the other
        // junction are absent.
        assertEquals(new HashSet<String>(Arrays.asList(covered, partner)), vcfByPosition(new File(out + ".vcf")).keySet());

        Set<String> described = new HashSet<String>();
        for (String line : Files.readAllLines(details.toPath())) {
            String[] cols = line.split("\t");
            described.add(cols[0]);
            // Column 5 holds the region name for the covered break and NOT_COVERED for every other
            // one. All four breakends are described, although only two of them reach the VCF.
            assertEquals(cols[0].equals(covered) ? "junctionA" : "NOT_COVERED", cols[4]);
        }
        assertEquals(new HashSet<String>(Arrays.asList(covered, partner, "chr1:" + (TestBam.BREAK1 + 1),
                "chr2:" + TestBam.BREAK2)), described);
    }
}
