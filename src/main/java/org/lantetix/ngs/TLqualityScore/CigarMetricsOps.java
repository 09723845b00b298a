package org.lantetix.ngs.TLqualityScore;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Phred calibration of CIGAR operator lengths from a CollectCigarMetrics file. The quality of a
 * length is the phred-scaled share of the BAM's reads whose operator is at least that long, so
 * it rises as the length gets rarer.
 */
public class CigarMetricsOps {
  private static Map<CigarOperator, double[]> phredByLength = new EnumMap<>(CigarOperator.class);

  /**
   * Replaces the calibration with the one of metricsFile.
   */
  public void generatePhredCalibration(File metricsFile) {
    Map<CigarOperator, TreeMap<Integer, Long>> counts = new EnumMap<>(CigarOperator.class);
    try {
      for (String line : Files.readAllLines(metricsFile.toPath())) {
        if (line.isEmpty() || line.equals(CollectCigarMetrics.HEADER)) continue;
        String[] tokens = line.split("\t");
        counts.computeIfAbsent(CigarOperator.characterToEnum(tokens[0].charAt(0)), o -> new TreeMap<>())
          .merge(Integer.parseInt(tokens[1]), Long.parseLong(tokens[2]), Long::sum);
      }
    } catch (IOException e) {
      throw new RuntimeIOException(e);
    }
    Map<CigarOperator, double[]> calibration = new EnumMap<>(CigarOperator.class);
    for (Map.Entry<CigarOperator, TreeMap<Integer, Long>> opCounts : counts.entrySet()) {
      TreeMap<Integer, Long> byLength = opCounts.getValue();
      long total = byLength.values().stream().mapToLong(Long::longValue).sum();
      // one slot past the longest length seen, for the lengths that no read reaches
      double[] phred = new double[byLength.lastKey() + 2];
      long atLeast = 0;
      for (int length = phred.length - 1; length >= 0; length--) {
        atLeast += byLength.getOrDefault(length, 0L);
        phred[length] = -10 * Math.log10((atLeast + 1.0) / (total + 1.0));
      }
      calibration.put(opCounts.getKey(), phred);
    }
    phredByLength = calibration;
  }

  /**
   * The calibrated quality of an operator of that length; 0 for an operator with no
   * calibration.
   */
  public static double getPhredQuality(int length, CigarOperator operator) {
    double[] phred = phredByLength.get(operator);
    if (null == phred) return 0;
    return phred[Math.max(0, Math.min(length, phred.length - 1))];
  }
}
