/*
 * Merges two breakend VCF files, the -i and -e inputs, into one list ordered by chromosome and
 * position, annotates each data line with read counts taken from a BAM at both ends of the break,
 * and writes the result. main gathers options from the command line and an environment variable,
 * and readFile turns each file into a list of inner VCFLine objects. mergeLists interleaves them,
 * dropping an A line when a B line and both mates lie within minDistance. annotateVCF rewrites
 * INFO in place and printVcf writes the list. Static helpers build SAM records and a BAM header
 * for visualization output.
 */
package com.telvizo.inspector;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFlag;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.BufferedLineReader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VCFMerge
{
    protected static final String usaMessage= "For Research Use Only. Not for use in diagnostic procedures.";
    protected static final String version="(c) Example Genomics Corp. 2018. Version: v0.01";


    /**
     * Scale for cross-chromosome distances and header ordering; far above minDistance, so such
     * pairs never count as close.
     */
    public final static int LARGE_NUMBER=1000000;

    /**
     * Largest gap, in bases on one chromosome, for two lines to count as the same break; applied
     * to the position gap alone and to the position gap plus the mate gap.
     */
    static int minDistance= 300;

    // discards alignments whose score falls more than minScoreDeficit below the read length
    public static int minScoreDeficit= 30;

    /**
     * Order chromosomes numerically
     *
     * @param ascii  chromosome name, e.g. chr7 or chr12
     * @return index number, reflecting numeric order of chromosomes (roughly)
     */
    static int chrIndex(String ascii)
    {
        String chromosome= ascii.startsWith("chr") ?  ascii.substring(3) : ascii;

        // Only the first one or two characters after an optional lower-case chr prefix are read:
        // chr12 gives 10+2 = 12, chr2 gives 2, chrX 23, chrM 25.
        switch (chromosome.charAt(0))
        {
            case 'X':
                return 23;

            case 'Y':
                return 24;

            case 'M':
                return 25;

            case '1':   // chr10 - chr19
                return 1 == chromosome.length() ? 1 : 10 + chromosome.charAt(1) - '0';

            case '2':   // chr20, chr21, chr22
                return 1 == chromosome.length() ? 2 : 20 + chromosome.charAt(1) - '0';

            // Any other leading character also lands here and yields its character code minus that
            // of '0'.
            default:    // works for chr1 through chr9
                return chromosome.charAt(0) - '0';
        }
    }

    /**
     * Signed result: on one chromosome it is pos1 minus pos2, so chr1:500 against chr1:800 gives
     * -300; across chromosomes it is LARGE_NUMBER times the index difference, so chr3 against chr1
     * gives 2000000 whatever the positions.
     */
    public static int distance(String chr1, int pos1, String chr2, int pos2)
    {
        int c1c2= VCFMerge.chrIndex(chr1) - VCFMerge.chrIndex(chr2);

        if (0 != c1c2)
            return LARGE_NUMBER * c1c2;

        return pos1  - pos2;
    }

    /**
     * One line of an input VCF: a header line keeps its whole text in info with chrom null, while
     * a data line keeps the eight columns plus optional FORMAT and sample. Non-static, so each
     * instance needs an enclosing VCFMerge.
     */
    public class VCFLine implements Comparable<Object>
    {
        String chrom;
        int pos;
        String id;
        String ref;
        String alt;
        /**
         * Rounded to an integer when read, so written quality has no decimals.
         */
        int qual;
        String filter;
        String info;
        String format;
        String values;


        VCFLine(String info)
        {
            this.info= info;
        }

        VCFLine(String chrom, int pos)
        {
            this.chrom= chrom;
            this.pos= pos;
        }

        /**
         * Finds key as a plain substring of info, first occurrence wins, then returns the text
         * from the next '=' up to the next ';' or the end. Example: info SVTYPE=BND;DP=5 with key
         * DP gives 5; null when the key text is absent.
         */
        String getInfoVal(String key)
        {
            int idx= info.indexOf(key);
            if (0 > idx) return null;

            int eidx= info.indexOf('=', idx);

            idx= info.indexOf(';', idx);
            if (0 > idx) idx= info.length();

            return info.substring(eidx+1, idx);
        }

        // mate position "chr:pos" enclosed in [ ] or ] ] within the ALT allele
        String getMate()
        {
            int bp= -1;

            // Example: alt A]chr2:100] has no '[', so the first and second ']' at 1 and 10 give
            // chr2:100; [chr2:100[A gives the same through the '[' branch.
            int idx1= this.alt.indexOf('[');

            // no [ found, use ]
            if (0 > idx1)
            {
                idx1= this.alt.indexOf(']');
                bp= this.alt.indexOf(']', idx1+1);
            }
            else
                bp= this.alt.indexOf('[', idx1+1);

            // When the closing bracket is missing, bp is -1 and the swap makes the result the text
            // before the single bracket.
            if (bp < idx1)
            {
                int tmp= idx1; idx1= bp; bp= tmp;
            }

            return this.alt.substring(idx1+1, bp);
        }

        /**
         * Returns a signed gap rather than just -1, 0 or 1, and mergeLists uses its magnitude as a
         * distance. Header lines (chrom null) sort before data lines, two header lines order by
         * their text scaled by LARGE_NUMBER, and anything that is not a VCFLine compares as 0.
         */
        @Override
        public int compareTo(Object o)
        {
            if (null == o) return LARGE_NUMBER;

            if (o instanceof VCFLine)
            {
                VCFLine vcfLine = (VCFLine)o;
                if (null == chrom)
                {
                    if (null == vcfLine.chrom)
                    {
                        return LARGE_NUMBER * this.info.compareTo(vcfLine.info);
                    }

                    return -LARGE_NUMBER;                 // no chrom first
                }

                if (null == vcfLine.chrom) return LARGE_NUMBER;                  // non-empty beats empty


                return VCFMerge.distance(chrom, pos, vcfLine.chrom, vcfLine.pos);
            }

                return 0;
            }

        /**
         * Header lines print their stored text unchanged; data lines print the eight columns,
         * quality as an integer, and FORMAT plus sample only when format was read.
         */
        @Override
        public String toString()
        {
            if (null == chrom) return info;
            return chrom+"\t"+pos+"\t"+id+"\t"+ref+"\t"+alt+"\t"+qual+"\t"+filter+"\t"+info + (null != format ? "\t"+format+"\t"+values : "");
        }
    }

    /**
     * Reads every line in order into a VCFLine, header lines included. A line starting with '#' is
     * kept whole; any other is split on tabs and needs at least eight fields, and ten when it has
     * more than eight. An empty line fails at charAt(0), and a missing file is rethrown unchecked.
     */
    ArrayList<VCFLine> readFile(String fname)
    {
        ArrayList<VCFLine> list= new ArrayList<VCFLine>();

        BufferedLineReader ifh= null;
        try
        {
            ifh= new BufferedLineReader(new FileInputStream(new File(fname)));

        } catch (FileNotFoundException e)
        {
            throw new UncheckedIOException(e);
        }

        String line= null;

        for ( ; null != (line=ifh.readLine()); )
        {
            VCFLine vcfLine= null;

            if ('#' == line.charAt(0))
            {
                vcfLine= new VCFLine(line);
            }
            else
            {
               String tokens[]= line.split("\t");
               vcfLine= new VCFLine(tokens[0], Integer.parseInt(tokens[1]));

               vcfLine.id= tokens[2];
               vcfLine.ref= tokens[3];
               vcfLine.alt= tokens[4];
               // Quality is rounded half up, so 12.6 becomes 13 and 12.4 becomes 12.
               vcfLine.qual= (int)(0.5+Float.parseFloat(tokens[5]));
               vcfLine.filter= tokens[6];
               vcfLine.info= tokens[7];

               if (8 < tokens.length)
               {
                   vcfLine.format= tokens[8];
                   vcfLine.values= tokens[9];
               }
            }


            list.add(vcfLine);
        }

        ifh.close();

        return list;
    }

    /**
     * Merges two lists that are each ordered as compareTo orders them, so the result is ordered
     * only if both inputs are. A null list returns the other unchanged. lstA must hold at least
     * one line; its first line starts the output, and the first line of lstB is not copied because
     * both pointers start at 1.
     */
    ArrayList<VCFLine> mergeLists(ArrayList<VCFLine> lstA, ArrayList<VCFLine> lstB)
    {
        if (null == lstA) return lstB;
        if (null == lstB) return lstA;

        ArrayList<VCFLine> mrgLst = new ArrayList<>(lstA.size() + lstB.size());

        mrgLst.add(lstA.get(0));

        int ptrA=1, ptrB=1;

        // Once one list is exhausted the rest of the other is appended with no duplicate test.
        for (; ptrA < lstA.size() || ptrB < lstB.size(); )
        {
            if (ptrA >= lstA.size())
            {
                mrgLst.add(lstB.get(ptrB++));
            }
            else if (ptrB >= lstB.size())
            {
                mrgLst.add(lstA.get(ptrA++));
            }
            else
            {
                VCFLine vcfLineB = lstB.get(ptrB);
                VCFLine vcfLineA = lstA.get(ptrA);

                // equals is object identity for this class, so between two files the prefix test
                // decides for a header line of A or two data lines at one position; B is kept and
                // both advance. Identical header lines are collapsed this way.
                if (vcfLineB.equals(vcfLineA) || (null == vcfLineA.chrom || 0 == vcfLineA.compareTo(vcfLineB)) && vcfLineB.info.startsWith(vcfLineA.info) )      // if equalish, only insert one
                {
                    mrgLst.add(vcfLineB);

                    ++ptrB;
                    ++ptrA;
                }
                else
                {
                    int diff = vcfLineA.compareTo(vcfLineB);
                    // Both lines here are taken to be data lines with bracketed ALT alleles, since
                    // getMate and the colon split need a chr:pos mate.
                    if (Math.abs(diff) < minDistance)            // are close by
                    {
                        String matePos= vcfLineA.getMate();
                        int cidx= matePos.indexOf(':');
                        String matePosChr= matePos.substring(0, cidx);
                        int matePosPos= Integer.parseInt(matePos.substring(cidx+1));

                        matePos= vcfLineB.getMate();
                        cidx= matePos.indexOf(':');
                        String mateBPosChr= matePos.substring(0, cidx);
                        int mateBPosPos= Integer.parseInt(matePos.substring(cidx+1));

                        // Example: A at chr1:1000 with mate chr5:2000 and B at chr1:1100 with mate
                        // chr5:2150 give diff -100 and mateDiff -150; their sum 250 is below 300,
                        // so A is dropped. A mate gap of 250 would give 350 and keep both.
                        int mateDiff= VCFMerge.distance(matePosChr, matePosPos, mateBPosChr, mateBPosPos);

                        // mates are close by as well: skip A
                        if ((Math.abs(diff)+Math.abs(mateDiff)) < minDistance)
                        {
                            // Only ptrA moves, so the same B line is compared with the next A
                            // line.
                            ptrA++;
                            continue;
                        }

                    }
                    // A diff of 0 that failed the prefix test adds B first; A follows in a later
                    // round.
                    if (0 > diff)             // A is smaller, pick A first
                    {
                        mrgLst.add(vcfLineA);
                        ++ptrA;
                    }
                    else
                    {
                        mrgLst.add(vcfLineB);
                        ++ptrB;
                    }
                }
            }
        }


        return mrgLst;
    }



    /**
     * Construct an output SAM record for visualization from a located record
     *
     * @return SAM Record
     */
    public static SAMRecord createAdditionalSAMRecordForVisualization(SAMFileHeader refsam, LocatedSAMRecord locatedRecord, String suffix, String mate)
    {
        // The new record has only the reverse-strand flag set, so it is an unpaired mapped read at
        // the located position and cigar; the read name gets the suffix appended.
        SAMRecord record= new SAMRecord(refsam);

        record.setReadName(locatedRecord.readName +suffix);
        record.setReferenceName(locatedRecord.chromosome);
        record.setAlignmentStart(locatedRecord.location);
        record.setCigar(locatedRecord.cigar);
        record.setFlags(('-' == locatedRecord.strand) ? SAMFlag.READ_REVERSE_STRAND.intValue() : 0);

        // Bases and qualities must follow the orientation of the new flag; when the source's strand
        // bit differs they are reverse-complemented and reversed.
        if (record.getReadNegativeStrandFlag() == locatedRecord.getRecordNegativeStrandFlag())
        {
            record.setReadBases(locatedRecord.bases);
            record.setBaseQualities(locatedRecord.quals);
        }
        else
        {
            record.setReadString(GenomicSequenceUtils.reverseComplement(new String(locatedRecord.bases)));
            record.setBaseQualities(GenomicSequenceUtils.reverseBytes(locatedRecord.quals));
        }

        // The bk tag carries the given mate string unchanged.
        record.setAttribute("bk", mate);

        return record;
    }


    /**
     * Copies the sequence dictionary, read groups and program records from refsam into a fresh
     * header and adds an inspector program record; coordinate sort order is set only when
     * requested, otherwise the new header's default stays.
     */
    public static         SAMFileHeader  createAdditionalBamOutputHdr(         SAMFileHeader refsam, boolean sortRequested, boolean isGroupRecord)
    {
        SAMFileHeader hdr= new SAMFileHeader();

        if (sortRequested)
            hdr.setSortOrder(SAMFileHeader.SortOrder.coordinate);

        hdr.setSequenceDictionary(refsam.getSequenceDictionary());
        hdr.setReadGroups(refsam.getReadGroups());

        for (SAMProgramRecord programRecord : refsam.getProgramRecords())
            hdr.addProgramRecord(programRecord);

        try               { hdr.addProgramRecord( new SAMProgramRecord("inspector")); }
        catch (IllegalArgumentException iax)  { /* no-op, if exists, ignore*/ }

        return hdr;
    }

    /**
     * Collects the records that SamLocusIterator reports at the single base chrom:location by
     * iterating a one-base interval list; the third argument asks for index-based access, so the
     * reader is expected to have an index.
     */
    ArrayList<SAMRecord> contextAtLocation(SamReader samReader, String chrom, int location)
    {
        ArrayList<SAMRecord> recordList= new ArrayList<SAMRecord>();

        IntervalList intervalList= new IntervalList(samReader.getFileHeader());
        intervalList.add(new Interval(chrom, location, location));


        SamLocusIterator locusIterator = new SamLocusIterator(samReader, intervalList, true);

        Iterator<SamLocusIterator.LocusInfo> iterator = locusIterator.iterator();
        while (iterator.hasNext())
        {
            SamLocusIterator.LocusInfo locusInfo = iterator.next();

             List<SamLocusIterator.RecordAndOffset> recs = locusInfo.getRecordAndOffsets();

            for (SamLocusIterator.RecordAndOffset recordAndOffset : recs)
            {
                recordList.add(recordAndOffset.getRecord());
            }
        }

        locusIterator.close();

        return recordList;

    }

    /**
     * Returns {distinct read names, distinct names with at least one anomalous record}. A record
     * is anomalous when its pair is not proper or when read length minus the AS score exceeds
     * minScoreDeficit, e.g. length 150 and AS 110 give 40 > 30. Counting by name makes both mates
     * of a pair count once.
     */
    int[] countRecordNames(ArrayList<SAMRecord> sams)
    {
        Set<String> ids= new HashSet<>(sams.size());
        Set<String> anomalous= new HashSet<>(sams.size());

        for (SAMRecord sam : sams)
        {
            ids.add(sam.getReadName());

            if (!sam.getProperPairFlag())
                anomalous.add(sam.getReadName());
            else
            {
                Integer alignmentScore= sam.getIntegerAttribute("AS");

                if ((sam.getReadLength() - alignmentScore) > minScoreDeficit) anomalous.add(sam.getReadName());
            }
        }

        int counts[]= new int[2];

        counts[0]= ids.size();
        counts[1]= anomalous.size();

        return counts;
    }


    /**
     * Rewrites info of each data line in place by prepending counts: S1 and S2 are the anomalous
     * and total read names at the line's own position, R1 and R2 the same at its mate. Header
     * lines are skipped, and each data line needs a parsable chr:pos mate in ALT. main calls this
     * before printVcf, so the written file carries the counts.
     */
    public void annotateVCF(String outBamFname, SAMFileHeader samHeader, SamReader samReader, ArrayList<VCFLine> lst)
    {
        int sumS1=0;
        int sumR2=0;

        for (VCFLine vcfLine : lst)
        {
            if (null ==vcfLine.chrom)
                continue;

            ArrayList<SAMRecord> sams= contextAtLocation( samReader, vcfLine.chrom, vcfLine.pos);

            int[] s= countRecordNames(sams);

            String matePos= vcfLine.getMate();

            int cIdx= matePos.indexOf(':');
            String matePosChr= matePos.substring(0, cIdx);
            int matePosPos= Integer.parseInt(matePos.substring(cIdx+1));


            sams= contextAtLocation( samReader, matePosChr, matePosPos);

            int[] r= countRecordNames(sams);

            // With 3 anomalous of 20 names here and 5 of 30 at the mate, the prefix is
            // S1=3;R1=5;S2=20;R2=30;.
            vcfLine.info= "S1="+s[1]+";R1="+r[1]+";S2="+s[0]+";R2="+r[0]+";"+vcfLine.info;
        }
    }

    /**
     * Writes each line's toString in list order, header lines included, to outFname, replacing any
     * existing file; a file that cannot be opened is rethrown unchecked.
     */
    void printVcf(ArrayList<VCFLine> lst, String outFname)
    {
        PrintWriter pw= null;
        try
        {
            pw= new PrintWriter(new File(outFname));
        }
        catch (FileNotFoundException e)
        {
            throw new UncheckedIOException(e);
        }

        for (VCFLine vcfLine : lst)
        {
            pw.println(vcfLine.toString());
        }

        pw.close();
    }

    static void printHelp()
    {
        System.err.println("usage: vcfmerge -b bamfile -B breaksFile -i structuralInsp.vcf -e gridss.vcf -o outputname");
    }

    public static void main(String args[]) throws IOException
    {
        VCFMerge vcfMerge = new VCFMerge();


        String breakInspectorVcfFname=null, gridssVcfFname=null, bamFname=null, outputVcfFname=null ;
        String breaksFname=null;

        // Extra options come from an environment variable as one comma-separated string, each
        // piece becoming one argument.
        String envVarOpts= System.getenv("AGILENT_VCFMERGE_ARGS");

        if (null != envVarOpts)
        {
            String envOpts[]= envVarOpts.split(",");

            String fullArgs[]= new String[args.length + envOpts.length];
            int fullIdx=0;

            // environment options are inserted before the first -o option
            String optEnvMarker="-o";

            // Environment options go before the first argument starting with -o, or at the end
            // when there is none; args -b x.bam -o out.vcf with -ein.vcf from the environment
            // become -b x.bam -ein.vcf -o out.vcf.
            int argIdx= 0;
            for (; argIdx < args.length && !args[argIdx].startsWith(optEnvMarker); ++argIdx)
                fullArgs[fullIdx++]= args[argIdx];

            for (int envIdx=0; envIdx < envOpts.length; ++envIdx)
            {
                fullArgs[fullIdx++]= envOpts[envIdx];
            }

            for (; argIdx < args.length; ++argIdx)
                fullArgs[fullIdx++]= args[argIdx];

            args= fullArgs;
        }


        int argIdx=0;
        // Options are read until the first argument not starting with '-'; a value is either glued
        // to the letter, as in -bfile.bam, or taken from the next argument, which is then
        // consumed. A later repeat of a letter overrides an earlier one, so environment options
        // beat earlier command-line ones and lose to later ones.
        for (; argIdx < args.length && '-' == args[argIdx].charAt(0); ++argIdx)
        {
            char opt= args[argIdx].charAt(1);
            String val=null;

            if (2 < args[argIdx].length())
                val= args[argIdx].substring(2);
            else
                val= args[++argIdx];

            switch (opt)
            {
                case 'b':
                    bamFname= val;
                    break;

                case 'i':
                    breakInspectorVcfFname= val;
                    break;

                case 'e':
                    gridssVcfFname= val;
                    break;

                case '#':       // UNUSED
                    break;

                case 'o':
                    outputVcfFname= val;
                    break;

                case 'B':
                    breaksFname= val;
                    break;

                // Any unknown option letter ends the program with exit status 10 after the usage
                // text.
                default:
                    System.err.println("Option -"+opt+" does not exist");
                    VCFMerge.printHelp();
                    System.exit(10);

                    break;
            }

        }

        System.err.println(usaMessage);
        System.err.println(version);

        ArrayList<VCFLine> lstA= null, lstB= null;

        // Either VCF may be omitted; mergeLists then returns the other list alone.
        if (null != breakInspectorVcfFname)
            lstA=  vcfMerge.readFile(breakInspectorVcfFname);

        if (null != gridssVcfFname)
            lstB=  vcfMerge.readFile(gridssVcfFname);

        ArrayList<VCFLine> mrgList= vcfMerge.mergeLists(lstA, lstB);

        {
            // The BAM is opened with silent validation and must be given with -b; its reader is
            // closed before the merged list is written.
            SamReader samReader= SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(new File(bamFname));
            vcfMerge.annotateVCF(outputVcfFname, samReader.getFileHeader(), samReader, mrgList);
            samReader.close();

            vcfMerge.printVcf(mrgList, outputVcfFname);
        }
    }

}
