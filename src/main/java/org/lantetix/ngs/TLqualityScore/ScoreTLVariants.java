/*
 * Scores candidate translocation variants from a VCF by summing the breakend qualities of split
 * and soft-clipped reads in a BAM around each variant. Both constructors settle on a BAM path.
 * They build a ".cigar_metrics" file with CollectCigarMetrics when it is absent, then load the
 * phred calibration from it. For each variant, scoreLocation opens the BAM from that path when the
 * file exists and queries a 3-base window. It turns each mapped read into evidence through
 * collectSplitAndClippedReads, sums the evidence qualities and closes the reader. Results for the
 * variant and for points 100 bases either side go to standard output.
 */
package org.lantetix.ngs.TLqualityScore;

import com.google.common.collect.Lists;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreTLVariants {
  private String bamfile;
  private String cigarmetricfile;
  /**
   * Replaced by initSAMReader on each scoreLocation call when the BAM file exists, and closed when
   * that call ends.
   */
  private SamReader inputBamReader;
  /**
   * While null, every read in a window counts as primary support.
   */
  private List<String> breakPtReadNames;

  public ScoreTLVariants(String bamfile) {
    this.bamfile = bamfile;

    // generate cigar metrics for the given bamfile
    this.cigarmetricfile = this.bamfile + ".cigar_metrics";
    // An existing metrics file is reused as it is; runCollectCigarMetrics only runs when the file
    // is missing.
    File cigCheck = new File(this.cigarmetricfile);
    if (!cigCheck.exists()) {
      runCollectCigarMetrics();
    }
    CigarMetricsOps cigarMetricsOps = new CigarMetricsOps();
    cigarMetricsOps.generatePhredCalibration(cigCheck);
  }

  public ScoreTLVariants(SamReader inputBamReader) {
    this.inputBamReader = inputBamReader;
    String filePointer = inputBamReader.getResourceDescription();
    // The path is the text before the first ';' with "data=FILE:" removed, so
    // "data=FILE:/x/a.bam;..." becomes "/x/a.bam".
    String bamFilePart = filePointer.split(";")[0];
    bamfile = bamFilePart.replaceAll("data=FILE:", "");

    // generate cigar metrics for the given bamfile
    this.cigarmetricfile = this.bamfile + ".cigar_metrics";
    File cigCheck = new File(this.cigarmetricfile);
    if (!cigCheck.exists()) {
      runCollectCigarMetrics();
    }
    CigarMetricsOps cigarMetricsOps = new CigarMetricsOps();
    cigarMetricsOps.generatePhredCalibration(cigCheck);
  }

  public void scoreVCF(String vcfFile) {
    File varFile = new File(vcfFile);
    VCFFileReader vcfReader = new VCFFileReader(varFile, false);
    this.scoreVCF(vcfReader);

  }

  public void scoreVCF(VCFFileReader vcfReader) {
    // The calibration is loaded again before any read is scored.
    CigarMetricsOps cigarMetricsOps = new CigarMetricsOps();
    cigarMetricsOps.generatePhredCalibration(new File(cigarmetricfile));
    //	go through each variant
    int widthOfImprecision = 100;
    CloseableIterator<VariantContext> vCtxtIter = vcfReader.iterator();
    while (vCtxtIter.hasNext()) {
      VariantContext vrtCtxt = vCtxtIter.next();
      String contig = vrtCtxt.getContig();
      // The end position is used, so a record starting at 1000 with a 3-base reference allele is
      // scored at 1002.
      int position = vrtCtxt.getEnd();
      // Index 0 is the reference allele, so this is the first alternate allele; a record with no
      // alternate allele throws IndexOutOfBoundsException.
      String alternateAlleles = vrtCtxt.getAlleles().get(1).toString();

      // score the variant position and the flanking positions used for calibration
      double score = this.scoreLocation(contig, position);
      // The flanks are fixed 100 bases away, so position 5000 is also scored at 4900 and 5100;
      // each call opens and closes the BAM again.
      double calibrationPhredScoreLower = this.scoreLocation(contig, position - widthOfImprecision);
      double calibrationPhredScoreHigher = this.scoreLocation(contig, position + widthOfImprecision);
      String out = contig + "\t" + position + "\t" + alternateAlleles + "\t" + score;
      String calibration = calibrationPhredScoreLower + "\t" + calibrationPhredScoreHigher;
      System.out.println(out + ": \t" + calibration);
    }
    // The VCF reader is closed here, so a reader passed in cannot be iterated again by the caller.
    vCtxtIter.close();
    vcfReader.close();

  }

  private void initSAMReader() {
    Path bamPath = new File(bamfile).toPath();
    // When the file is absent, inputBamReader keeps whatever reader it already held, such as the
    // one given to the constructor.
    if (bamPath.toFile().exists()) {
      inputBamReader = SamReaderFactory.makeDefault()
        .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
        .validationStringency(ValidationStringency.SILENT).open(bamPath.toFile());
    }
  }

  public double scoreLocation(String contig, int position) {
    // No alternate locus is given, so only the primary window is read.
    return scoreLocation(contig, position, null, 0);
  }

  /**
   * Returns the summed breakend quality of reads listed in breakPtReadNames that overlap
   * position-1..position+1; while breakPtReadNames is not set, every read counts. Any exception is
   * printed, and the score reached so far (0.0 before summing) is returned.
   */
  public double scoreLocation(String contig, int position, String altContig, int altPosition) {
    double variantPtScore = 0.0;
    double secondaryTargetPtScore = 0.0;
    double altTargetPtScore = 0.0;
    double backGroundScore = 0.0;
    try {
      List<SingleReadSupport> primaryTarget = new ArrayList<SingleReadSupport>();
      List<SingleReadSupport> backgroundTarget = new ArrayList<SingleReadSupport>();

      //get reads at this location
      this.initSAMReader();
      // The query is 1-based and inclusive, so position 5000 covers 4999..5001, and any read
      // overlapping one of those bases is returned.
      SAMRecordIterator samIter = this.getSAMRecIterator(inputBamReader, contig, position - 1, position + 1);
      while (samIter.hasNext()) {
        SAMRecord sr = samIter.next();
        String readName = sr.getReadName();
        // Soft-clip evidence needs a clip longer than 15 bases.
        List<SingleReadSupport> sList = this.collectSplitAndClippedReads(sr, 5, 15);
        // collect reads with excess clipping and reads split - if they are supporting this location or not..
        if (null == breakPtReadNames || breakPtReadNames.contains(readName)) {
          primaryTarget.addAll(sList);
        } else {
          backgroundTarget.addAll(sList);
        }
      }
      // The iterator is closed before the reader can be queried again, since htsjdk allows one
      // open iterator per reader.
      samIter.close();
      // now we want compute the scores
      // score the variant
      variantPtScore = primaryTarget.stream()
        .mapToDouble(sr -> sr.getBreakendQual()).sum();
      backGroundScore = backgroundTarget.stream()
        .mapToDouble(sr -> sr.getBreakendQual()).sum();

      double variantPtPr = 1 - PhredScoreCalc.phredToPr(variantPtScore);
      double bgPtPr = 1 - PhredScoreCalc.phredToPr(backGroundScore);

      double allNotOurPr = 1 - (variantPtPr + bgPtPr);
      double supportPr = variantPtPr / (variantPtPr + bgPtPr);


      if (altContig != null) {
        backgroundTarget.clear();
        samIter = this.getSAMRecIterator(inputBamReader, altContig, altPosition - 1, altPosition + 1);
        while (samIter.hasNext()) {
          SAMRecord sr = samIter.next();
          List<SingleReadSupport> sList = this.collectSplitAndClippedReads(sr, 5, 15);
          backgroundTarget.addAll(sList);
        }
        samIter.close();
        secondaryTargetPtScore = backgroundTarget.stream().mapToDouble(sr -> sr.getBreakendQual()).sum();

        altTargetPtScore = variantPtScore + secondaryTargetPtScore;
      }
      // Only the primary support sum is returned.
      return variantPtScore;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // The reader is closed after every call, so the next call relies on initSAMReader opening
        // it again.
        inputBamReader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return variantPtScore;
  }

  public SAMRecordIterator getSAMRecIterator(SamReader inputBamReader, String contig, int startPos, int endPos) {
    return inputBamReader.queryOverlapping(contig, startPos, endPos);
  }

  public List<SingleReadSupport> collectSplitAndClippedReads(SAMRecord r, int minAnchorLength, int minSoftClipLength) {
    // Unmapped reads give no evidence.
    if (r.getReadUnmappedFlag())
      return Collections.emptyList();
    List<SingleReadSupport> rst = new ArrayList<>(4);
    try {
      // Split evidence comes first; its breakpoint direction marks which read end is already
      // explained.
      List<SplitReadSupport> splitSupportList = SplitReadSupport.create(r);
      rst.addAll(splitSupportList);
      boolean localTLPresent = false;
      boolean standardTLPresent = false;
      for (SplitReadSupport split : splitSupportList) {
        // Forward means the split is at the read end and Backward means it is at the start; these
        // flags stop duplicate soft-clip evidence for the same side.
        switch (split.getTLBreakPoint().direction1) {
          case Forward:
            standardTLPresent = true;
            break;
          case Backward:
            localTLPresent = true;
            break;
          default:
            break;
        }
      }
      // With CIGAR 80M20S and no Forward split, the 20-base end clip exceeds 15, so Forward
      // evidence is added at the alignment end.
      if (!standardTLPresent && SAMRecordUtil.getEndSoftClipLength(r) > minSoftClipLength) {
        rst.add(SoftClipReadSupport.create(TLBreakDirection.Forward, r));
      }
      if (!localTLPresent && SAMRecordUtil.getStartSoftClipLength(r) > minSoftClipLength) {
        rst.add(SoftClipReadSupport.create(TLBreakDirection.Backward, r));
      }
    } catch (IllegalArgumentException e) {
      // Evidence added before the exception stays in rst and is still returned.
      System.err.println(String.format("createEvidence(): Error processing %s. Ignoring read. This should not happen and may be caused by a internally inconsistent input file (e.g. SA tag does not match read alignment). and include this stack trace as well as offending SAM record.", r.getReadName()));
    }
    return rst;
  }

  public void runCollectCigarMetrics() {
    // Arguments are passed as KEY=VALUE strings naming this BAM and the metrics path.
    List<String> argList = Lists.newArrayList("INPUT=" + bamfile, "OUTPUT=" + cigarmetricfile);
    CollectCigarMetrics collectCigarMetrics = new CollectCigarMetrics();
    collectCigarMetrics.instanceMain(argList.toArray(new String[0]));
  }

  public SamReader getInputBamReader() {
    return inputBamReader;
  }

  public void setInputBamReader(SamReader inputBamReader) {
    this.inputBamReader = inputBamReader;
  }

  public List<String> getBreakPtReadNames() {
    return breakPtReadNames;
  }

  public void setBreakPtReadNames(List<String> breakPtReadNames) {
    this.breakPtReadNames = breakPtReadNames;
  }

  /**
   * main builds one scorer from a path and opens its reader, then builds a second scorer from that
   * reader, which recovers the path from the reader's description.
   */
  public static void main(String[] args) {
String dir = "C:\\ExampleProjects\\NGSCancer\\AIO\\CAIO21\\hg38\\";

String bamFile = dir + "HTSC120717_CAIO21_G3_S23_L005_R1_001.fastq_13Apr2018_09_30_19_27_Sorted__13Apr2018_09_30_19_27_mdup_reHeader__14May2018_16_03_49_297.bam";
String vcfFile = dir + "HTSC120717_CAIO21_G3_S23_L005_R1_level0.vcf";


ScoreTLVariants scoreTLVariants = new ScoreTLVariants(bamFile);
scoreTLVariants.initSAMReader();
  SamReader inputBamReader = scoreTLVariants.getInputBamReader();

ScoreTLVariants scrTLVariants = new ScoreTLVariants(inputBamReader);
scrTLVariants.scoreVCF(vcfFile);

}

}
