/*
 * Two checks of VCFMerge: one runs mergeLists on files read back with readFile, and one runs the
 * full command line and compares its output against read counts taken straight from a TestBam
 * file. The helper vcf writes each body under the shared header in the rule's temporary folder.
 * The helpers ids and readsAt turn merge results and BAM queries into values the assertions can
 * compare.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFMergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEADER = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

    File vcf(String name, String body) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), (HEADER + body).getBytes());
        return f;
    }

    static List<String> ids(List<VCFMerge.VCFLine> lines) {
        List<String> ids = new ArrayList<String>();
        // Lines without a chromosome are left out, so only data lines give IDs.
        for (VCFMerge.VCFLine l : lines)
            if (null != l.chrom)
                ids.add(l.id);
        return ids;
    }

    @Test
    public void aNearDuplicateIsSkippedWithoutLosingTheNextLine() throws Exception {
        VCFMerge merge = new VCFMerge();
        File a = vcf("a.vcf", "chr1\t1000\tA1\tA\tA[chr2:5000[\t10\tPASS\tSVTYPE=BND;MATEID=A9\n"
                + "chr1\t2000\tA2\tC\tC[chr2:100[\t10\tPASS\tSVTYPE=BND;MATEID=A8\n");
        File b = vcf("b.vcf", "chr1\t1100\tB1\tA\tA[chr2:5150[\t10\tPASS\tSVTYPE=BND;MATEID=B9\n");
        // A1 at chr1:1000 and B1 at chr1:1100 have mates 150 bases apart on chr2. The result keeps
        // B1 in place of A1 and still holds A2, which follows A1 in the first file.
        List<VCFMerge.VCFLine> merged = merge.mergeLists(merge.readFile(a.getPath()), merge.readFile(b.getPath()));
        assertEquals(Arrays.asList("B1", "A2"), ids(merged));

        // the same INFO at another position is another break
        File c = vcf("c.vcf", "chr1\t1000\tC1\tA\tA[chr2:5000[\t10\tPASS\tSVTYPE=BND\n");
        File d = vcf("d.vcf", "chr1\t4000\tD1\tA\tA[chr3:5000[\t10\tPASS\tSVTYPE=BND\n");
        assertEquals(Arrays.asList("C1", "D1"), ids(merge.mergeLists(merge.readFile(c.getPath()), merge.readFile(d.getPath()))));
    }

    /** Reads at one position: those not properly paired, and all of them. */
    static int[] readsAt(SamReader reader, String chr, int pos) {
        Set<String> all = new HashSet<String>();
        Set<String> anomalous = new HashSet<String>();
        SAMRecordIterator it = reader.queryOverlapping(chr, pos, pos);
        while (it.hasNext()) {
            SAMRecord r = it.next();
            all.add(r.getReadName());
            // A name counts as anomalous if any of its records here lacks the proper-pair flag.
            // The sets count each pair once even when both mates overlap the position.
            if (!r.getProperPairFlag())
                anomalous.add(r.getReadName());
        }
        // htsjdk readers allow only one open iterator at a time, so the next query depends on this
        // close.
        it.close();
        return new int[] { anomalous.size(), all.size() };
    }

    @Test
    public void mergesTwoVcfsAndCountsTheReadsAtEachBreakAndItsMate() throws Exception {
        TestBam data = new TestBam(tmp.getRoot());
        File a = vcf("a.vcf", "chr1\t6000\tA1\tA\tA[chr2:5001[\t10\tPASS\tSVTYPE=BND;MATEID=A2\n"
                + "chr2\t5001\tA2\tG\t]chr1:6000]G\t10\tPASS\tSVTYPE=BND;MATEID=A1\n");
        File b = vcf("b.vcf", "chr1\t3000\tB1\tC\tC[chr2:9000[\t10\tPASS\tSVTYPE=BND;MATEID=B2\n"
                + "chr2\t2000\tB3\tT\tT[chr1:4000[\t10\tPASS\tSVTYPE=BND;MATEID=B4\n");
        File out = new File(tmp.getRoot(), "merged.vcf");
        VCFMerge.main(new String[] { "-b", data.bam.getPath(), "-i", a.getPath(), "-e", b.getPath(), "-o", out.getPath() });

        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals(Arrays.asList(HEADER.split("\n")), lines.subList(0, 2));
        List<String> ids = new ArrayList<String>();
        SamReader reader = SamReaderFactory.makeDefault().open(data.bam);
        for (String line : lines.subList(2, lines.size())) {
            String[] cols = line.split("\t");
            ids.add(cols[2]);
            // Removing brackets and uppercase bases turns A[chr2:5001[ into chr2:5001, which then
            // splits into the mate's chromosome and position.
            String[] mate = cols[4].replaceAll("[^:0-9a-z]", "").split(":");
            int[] s = readsAt(reader, cols[0], Integer.parseInt(cols[1]));
            int[] r = readsAt(reader, mate[0], Integer.parseInt(mate[1]));
            // INFO must begin with the counts in this order: anomalous reads at the site,
            // anomalous reads at the mate, then all reads at the site and all reads at the mate.
            assertTrue(line, cols[7].startsWith("S1=" + s[0] + ";R1=" + r[0] + ";S2=" + s[1] + ";R2=" + r[1] + ";SVTYPE=BND"));
        }
        reader.close();
        // Records from both inputs come out sorted by chromosome, then by position: chr1 at 3000
        // and 6000, then chr2 at 2000 and 5001.
        assertEquals(Arrays.asList("B1", "A1", "B3", "A2"), ids);
    }
}
