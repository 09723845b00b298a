package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Counts, for each CIGAR operator, how many reads of a BAM have it at each length (the longest
 * element of that operator in the read, 0 when the read has none). Mapped primary alignments
 * are counted. The counts are written as tab-separated OPERATOR, LENGTH, READS lines.
 */
public class CollectCigarMetrics {
  static final String HEADER = "OPERATOR\tLENGTH\tREADS";

  /**
   * Takes INPUT=bam and OUTPUT=file. Returns 0 when the metrics were written.
   */
  public int instanceMain(String[] args) {
    String input = null;
    String output = null;
    for (String arg : args) {
      if (arg.startsWith("INPUT=")) input = arg.substring("INPUT=".length());
      else if (arg.startsWith("OUTPUT=")) output = arg.substring("OUTPUT=".length());
      else throw new IllegalArgumentException("Unknown argument " + arg);
    }
    Map<CigarOperator, TreeMap<Integer, Long>> counts = new TreeMap<>();
    try (SamReader reader = SamReaderFactory.makeDefault()
      .validationStringency(ValidationStringency.SILENT).open(new File(input));
         PrintWriter out = new PrintWriter(new File(output))) {
      for (SAMRecord r : reader) {
        if (r.getReadUnmappedFlag() || r.isSecondaryOrSupplementary()) continue;
        int[] longest = new int[CigarOperator.values().length];
        for (CigarElement e : r.getCigar().getCigarElements()) {
          int op = e.getOperator().ordinal();
          longest[op] = Math.max(longest[op], e.getLength());
        }
        for (CigarOperator op : CigarOperator.values()) {
          counts.computeIfAbsent(op, o -> new TreeMap<>()).merge(longest[op.ordinal()], 1L, Long::sum);
        }
      }
      out.println(HEADER);
      for (Map.Entry<CigarOperator, TreeMap<Integer, Long>> opCounts : counts.entrySet()) {
        for (Map.Entry<Integer, Long> c : opCounts.getValue().entrySet()) {
          out.println((char) CigarOperator.enumToCharacter(opCounts.getKey()) + "\t" + c.getKey() + "\t" + c.getValue());
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return 1;
    }
    return 0;
  }
}
