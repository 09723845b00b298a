/*
 * Checks the translocation scorer against a TestBam file, the phred calibration built from a cigar
 * metrics table, and how split-read support takes a break's position and direction from a record
 * and its SA tag. The first test runs the inspector to produce a VCF and then scores its records
 * with ScoreTLVariants. The other tests use hand-written metrics and records built by split.
 */
package org.lantetix.ngs.TLqualityScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.inspector.InspectorCmdLine;
import com.telvizo.inspector.TestBam;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScoreTLVariantsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void scoresTheInspectorsVariantsFromTheNamedSupportingReads() throws Exception {
    TestBam inspected = new TestBam(tmp.newFolder("inspected"));
    // The inspector is given an output prefix, and scoreVCF later reads that prefix with .vcf
    // added.
    String vcf = new File(inspected.bam.getParentFile(), "out").getPath();
    InspectorCmdLine.main(new String[] {inspected.bam.getPath(), vcf});

    // A second file with the same seeded content, in its own folder, shows that constructing the
    // scorer is what writes the .cigar_metrics file beside the BAM.
    TestBam data = new TestBam(tmp.newFolder("scored"));
    File metrics = new File(data.bam.getPath() + ".cigar_metrics");
    assertFalse(metrics.exists());
    ScoreTLVariants scorer = new ScoreTLVariants(data.bam.getPath());
    assertTrue(metrics.exists());
    // with no reads named, every split or clipped read at the position counts
    assertTrue(scorer.scoreLocation("chr1", TestBam.BREAK1) > 0);

    scorer.setBreakPtReadNames(TestBam.junctionReadNames());
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // scoreVCF prints its results, so standard output is swapped for a buffer and restored in
    // finally even if scoring throws.
    System.setOut(new PrintStream(printed));
    try {
      scorer.scoreVCF(vcf + ".vcf");
    } finally {
      System.setOut(stdout);
    }
    Set<String> scored = new HashSet<>();
    for (String line : printed.toString().split("\n")) {
      String[] cols = line.split("\t");
      scored.add(cols[0] + ":" + cols[1]);
      // Each printed line gives the chromosome, the position and, in its fourth column, a score
      // that may contain colons; every score must be positive.
      assertTrue(line, Double.parseDouble(cols[3].replace(":", "")) > 0);
    }
    // Only the four sides of the two junctions are scored: the last base before each break and the
    // first base after it.
    assertEquals(new HashSet<>(Arrays.asList("chr1:" + TestBam.BREAK1, "chr1:" + (TestBam.BREAK1 + 1),
      "chr2:" + TestBam.BREAK2, "chr2:" + (TestBam.BREAK2 + 1))), scored);

    // An empty name list differs from never setting one: now no read is named, so the same
    // position scores zero.
    scorer.setBreakPtReadNames(Collections.<String>emptyList());
    assertEquals(0.0, scorer.scoreLocation("chr1", TestBam.BREAK1), 0);
  }

  @Test
  public void calibratedPhredRisesWithClipLength() throws Exception {
    File metrics = tmp.newFile("metrics");
    // Soft-clip rows at lengths 0, 20 and 40 carry the falling values 90, 6 and 4, alongside one M
    // row. Quality is read back through static calls once the calibration has been generated.
    Files.write(metrics.toPath(), (CollectCigarMetrics.HEADER + "\nS\t0\t90\nS\t20\t6\nS\t40\t4\nM\t100\t100\n").getBytes());
    new CigarMetricsOps().generatePhredCalibration(metrics);
    assertEquals(0.0, CigarMetricsOps.getPhredQuality(0, CigarOperator.SOFT_CLIP), 1e-9);
    double q10 = CigarMetricsOps.getPhredQuality(10, CigarOperator.SOFT_CLIP);
    double q30 = CigarMetricsOps.getPhredQuality(30, CigarOperator.SOFT_CLIP);
    double q50 = CigarMetricsOps.getPhredQuality(50, CigarOperator.SOFT_CLIP);
    assertTrue(0 < q10 && q10 < q30 && q30 < q50);
    // an operator that the metrics do not hold has no quality
    assertEquals(0.0, CigarMetricsOps.getPhredQuality(10, CigarOperator.INSERTION), 0);
  }

  /**
   * Builds an unpaired forward read of 100 bases in which only the position, the CIGAR and the SA
   * tag vary.
   */
  static SAMRecord split(SAMFileHeader header, String chr, int pos, String cigar, String sa) {
    SAMRecord r = new SAMRecord(header);
    r.setReadName("r");
    r.setReferenceName(chr);
    r.setAlignmentStart(pos);
    r.setCigarString(cigar);
    r.setMappingQuality(60);
    r.setReadString(String.join("", Collections.nCopies(100, "A")));
    r.setAttribute("SA", sa);
    return r;
  }

  @Test
  public void splitReadDirectionFollowsWhereTheOtherPartLies() {
    SAMFileHeader header = new SAMFileHeader(new SAMSequenceDictionary(Arrays.asList(
      new SAMSequenceRecord("chr1", 10000), new SAMSequenceRecord("chr2", 10000))));
    // the other part follows this alignment: the break is at its end
    List<SplitReadSupport> atEnd = SplitReadSupport.create(split(header, "chr1", 1001, "60M40S", "chr2,5001,+,60S40M,60,0;"));
    assertEquals(1, atEnd.size());
    assertEquals(TLBreakDirection.Forward, atEnd.get(0).getTLBreakPoint().direction1);
    // 1060 is the last aligned base: 1001 plus 60 matched bases, minus one.
    assertEquals(1060, atEnd.get(0).getTLBreakPoint().start);
    // the other part, on the reverse strand, is the read's first 40 bases: the break is at its start
    List<SplitReadSupport> atStart = SplitReadSupport.create(split(header, "chr2", 5001, "40S60M", "chr1,1001,-,60S40M,60,0;"));
    assertEquals(TLBreakDirection.Backward, atStart.get(0).getTLBreakPoint().direction1);
    assertEquals(5001, atStart.get(0).getTLBreakPoint().start);
  }
}
