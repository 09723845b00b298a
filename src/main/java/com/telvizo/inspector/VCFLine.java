/*
 * Builds one breakend record of a structural-variant VCF from two SequenceBreak ends and the
 * aligned reads that support the first end. It keeps the record two ways: as preformatted text
 * fields, and as an htsjdk VariantContext wrapped in a StructuralVariantContext. Both constructors
 * run the same steps: form the bracketed ALT allele from the mate position, reduce the supporting
 * record group to per-read statistics, fill the INFO string, then set the same values as
 * attributes on a VariantContextBuilder. printHdr writes header lines that declare the INFO keys
 * the constructors emit, and print writes one data row from the text fields.
 */
package com.telvizo.inspector;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

    /**
     * Extends SimpleLocation with the position of breakA, so the chromosome and location used for
     * CHROM, POS and the VariantContext start and stop come from the super constructor.
     */
    public class VCFLine extends SimpleLocation
    {
        String id;
        String ref;
        String alt;
        String filter;
        String info;

        // format + values can be there or not...
        String format;
        String values;

        /**
         * Holds breakB's coordinate as "chromosome:location".
         */
        String matePos;
        /**
         * Phred-scaled quality; exactly zero marks the record FAIL, and print writes it with two
         * decimals.
         */
        double qual;

        /**
         * Same record as an htsjdk VariantContext, built at the end of each constructor from the
         * same values as the text fields.
         */
        StructuralVariantContext svc;

        /**
         * Records whose raw break index is below this value count as short reads in the second
         * number of INFO INDEX; it is public and static, so changing it affects every later
         * construction.
         */
        public static int RECORD_LENGTH_THRESHOLD = 75;

        /**
         * Breakend line for breakA joined to breakB, with an explicit id and mate id.
         * groupKey is the key of breakA's record group that supports this break.
         */
        VCFLine(String id, String mateId, SequenceBreak breakA, String groupKey, int depth, int pairs, SequenceBreak breakB,
                char pairType, char ref, String insert, double qual)
        {
            // Chromosome and location come from breakA; breakB only contributes the mate
            // coordinate, the bracket style and the distance.
            super(breakA);               
            this.qual= qual;
            this.id= id;
            // Only a positive distance is reported as DISTANCE, in the text and in the attributes.
            int dist= breakA.distance(breakB);

            this.ref= ""+ref;

            boolean overlap='O'==pairType;
            // Bracket orientation follows the type of breakB: an RS mate is written as ]chr:pos],
            // any other type as [chr:pos[.
            String mateBracket= (breakB.type==SimpleLocation.Type.RS) ? "]" +breakB.chromosome+":"+breakB.location+"]" : "[" + breakB.chromosome+":"+breakB.location+"[";
            // overlapping sequence is not inserted into the ALT allele
            String glue= overlap ? "" : insert;
            // The side of the ref base follows breakA: for an RS break the base and glue come
            // before the bracket, otherwise after it. Example: ref A, insert TG, no overlap,
            // breakA RS and an RS mate at chr2:100 give ATG]chr2:100].
            if (breakA.type==SimpleLocation.Type.RS)
                this.alt= ref+glue+mateBracket;
            else
                this.alt= mateBracket+glue+ref;

            // sumIdx and sumIdx2 accumulate the record index and its square for the standard
            // deviation, while indexSum accumulates rawBreakIndex for the average, so the two
            // statistics come from different fields.
            int sumIdx=0, sumIdx2=0, shortReads=0, indexSum=0;
            Set<String> nmSet= new HashSet<String>();
            int primaryCnt=0;
            // groupKey must name a group of breakA.records holding at least one record, since cnt
            // below is a divisor.
            for (LocatedSAMRecord locatedRecord : breakA.records.get(groupKey))
            {
                // Each read name counts once, so only the first record seen for a name adds to the
                // sums and to primaryCnt.
                if (nmSet.add(locatedRecord.readName))
                {
                    if (locatedRecord.isPrimaryRecord) primaryCnt++;
                    
                    int idx= locatedRecord.rawBreakIndex();

                    if (idx < RECORD_LENGTH_THRESHOLD)
                        shortReads++;

                    indexSum+= idx;
                    sumIdx+= locatedRecord.index;
                    sumIdx2+= locatedRecord.index * locatedRecord.index;
                }
            }
            int cnt= nmSet.size();
            // Integer average, truncated: raw indices 40 and 41 give 40.
            int avgIdx= indexSum / cnt;
            // Population standard deviation from sum and sum of squares in integer arithmetic,
            // then rounded. Example with indices 10, 20, 30: sumIdx 60, sumIdx2 1400, 3600/3 is
            // 1200, (1400-1200)/3 is 66, sqrt is about 8.1, plus 0.5 truncates to 8.
            int sddev= (int)(0.5+Math.sqrt((sumIdx2 - (sumIdx*sumIdx / cnt)) / cnt));
            // Adds the names from every other group of breakA to the same set, so allCnt counts
            // distinct reads over all groups and is never below cnt.
            for (String key : breakA.records.keySet())
            {
                if (groupKey.equals(key))
                    continue;
                for (LocatedSAMRecord locatedRecord  : breakA.records.get(key))
                {
                     nmSet.add(locatedRecord.readName);
                }
            }
            int allCnt=nmSet.size();
            // Only a quality of exactly zero fails; any other value, negative included, passes.
            filter= (qual==0)?"FAIL": "PASS";

            // store mate position
            this.matePos= breakB.chromosome+":"+breakB.location;

            StringBuilder sbldr= new StringBuilder();
            // The text INFO here and the attributes set further down carry the same keys in the
            // same forms, so a change to one needs the same change to the other. AC3 lists
            // primaryCnt, cnt and allCnt; QUAL lists sddev and breakA.minQualDifference; a
            // non-empty insert adds OVLP for an overlapping pair and GLUE otherwise.
            sbldr.append("SVTYPE=BND;MATEID=").append(mateId)
                    .append(";MATEPOS=").append(this.matePos)
                    .append(";TYPE=").append(breakA.type)
                    .append(":").append(breakA.extent)
                    .append(";INDEX=").append(avgIdx).append(",").append(shortReads).append(";DP=").append(depth).append(";NPAIRS=").append(pairs)
                    .append(";AC=").append(cnt).append(";AC3=").append(primaryCnt).append(",").append(cnt).append(",").append(allCnt)
                    .append(";QUAL=").append(sddev).append(",").append(breakA.minQualDifference).append(0 < dist ? ";DISTANCE=" + dist : "").append(null != groupKey ? ";KEY=" + groupKey : "")
                    .append(null != insert && !insert.isEmpty() ?(overlap ? ";OVLP="  : ";GLUE=")+ insert : "");


            this.info= sbldr.toString();

            // No FORMAT or sample data is produced for these records.
            this.format= "";
            this.values= "";


            final Allele aRef= Allele.create(this.ref, true);
            final Allele aAlt= Allele.create(this.alt, false);

            VariantContextBuilder vcBldr= new VariantContextBuilder();

            // Reference allele first, then the single breakend ALT allele.
            vcBldr.alleles(new ArrayList<Allele>() {{ add(aRef); add(aAlt);  }});
            vcBldr.id(this.id);
            vcBldr.chr(this.chromosome);
            vcBldr.start(this.location);
            // FAIL is set only for zero quality, matching the text filter field.
            if (qual==0) vcBldr.filters(filter); else vcBldr.passFilters();
            // Start and stop are both the breakend position, giving a one-base record.
            vcBldr.stop(this.location);
            // log10PError is quality times -0.1, so qual 30 becomes -3.0; zero or negative quality
            // gives log10PError 0, an error probability of 1.
            if (qual<=0)
                vcBldr.log10PError(0.0);
            else
                vcBldr.log10PError(qual * -0.1);

            vcBldr.attribute("MATEID", mateId);
            vcBldr.attribute("MATEPOS", this.matePos);
            vcBldr.attribute("SVTYPE", "BND");
            vcBldr.attribute("TYPE", ""+breakA.type+":"+breakA.extent);
            vcBldr.attribute("INDEX", ""+avgIdx+","+shortReads);
            vcBldr.attribute("DP", depth);
            vcBldr.attribute("NPAIRS", pairs);
            vcBldr.attribute("AC", cnt);
            vcBldr.attribute("AC3", ""+primaryCnt+","+cnt+","+allCnt);
            vcBldr.attribute("QUAL", ""+sddev+","+breakA.minQualDifference);
            if (0 < dist) vcBldr.attribute("DISTANCE", dist);
            if (null != groupKey) vcBldr.attribute("KEY", groupKey);
            if (null != insert  &&  ! insert.isEmpty())
            {
                if (overlap) vcBldr.attribute("OVLP", insert);
                else vcBldr.attribute("GLUE", insert);
            }

            VariantContext vc= vcBldr.make();

            // The VariantContext is kept only inside this wrapper; no direct reference to vc is
            // stored.
            this.svc= new StructuralVariantContext(vc);
        }


        /**
         * Two VCFLines are equal when chromosome, location and mate position match, whatever their
         * id, alleles or quality; against any other SimpleLocation only the same object is equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (null == o) return false;
            if (o instanceof VCFLine)
            {
                VCFLine sl = (VCFLine)o;
                return this.location==sl.location && this.chromosome.equals(sl.chromosome) && matePos.equals(sl.matePos);
            }
            if (o instanceof SimpleLocation)
            {
                return o == this;
            }

            return false;
        }



    /**
     * Breakend line for breakA joined to breakB; id and mate id are built from
     * altIdPrefix with altIdTailPtr and altIdMateTail.
     * groupKey is the key of breakA's record group that supports this break.
     */
        VCFLine(String altIdPrefix, int altIdTailPtr, SequenceBreak breakA, String groupKey, int depth, int pairs, int altIdMateTail,
            SequenceBreak breakB, char pairType, char ref, String insert, double qual)
        {
            super(breakA);
            this.qual= qual;
            // Id and mate id take the form prefix_tail, so prefix bnd, tail 3 and mate tail 4 give
            // id bnd_3 and MATEID bnd_4.
            this.id= altIdPrefix +"_"+altIdTailPtr;
            int dist= breakA.distance(breakB);

            this.ref= ""+ref;

            boolean overlap='O'==pairType;
            String mateBracket= (breakB.type == SimpleLocation.Type.RS) ? "]" + breakB.chromosome + ":" + breakB.location + "]" : "[" + breakB.chromosome + ":" + breakB.location + "[";
            // overlapping sequence is not inserted into the ALT allele
            String glue= overlap ? "" : insert;
            if (breakA.type == SimpleLocation.Type.RS)
                this.alt= ref+glue+mateBracket;
            else
                this.alt= mateBracket+glue+ref;

            int sumIdx=0, sumIdx2=0, shortReads=0, indexSum=0;
            Set<String> nmSet= new HashSet<String>();
            int primaryCnt=0;
            // As in the other constructor, the group for groupKey needs at least one record,
            // because cnt divides below.
            for (LocatedSAMRecord locatedRecord : breakA.records.get(groupKey))
            {
                if (nmSet.add(locatedRecord.readName))
                {
                    if (locatedRecord.isPrimaryRecord) primaryCnt++;

                    int idx= locatedRecord.rawBreakIndex();

                    if (idx < RECORD_LENGTH_THRESHOLD)
                        shortReads++;

                    indexSum+= idx;
                    sumIdx+= locatedRecord.index;
                    sumIdx2+= locatedRecord.index * locatedRecord.index;
                }
            }
            int cnt= nmSet.size();
            int avgIdx= indexSum / cnt;
            int sddev= (int)(0.5+Math.sqrt((sumIdx2 - (sumIdx*sumIdx / cnt)) / cnt));
            for (String key : breakA.records.keySet())
            {
                if (groupKey.equals(key))
                    continue;
                for (LocatedSAMRecord locatedRecord  : breakA.records.get(key))
                {
                    nmSet.add(locatedRecord.readName);
                }
            }
            int allCnt=nmSet.size();

            filter= (qual==0)?"FAIL": "PASS";

            this.matePos= breakB.chromosome+":"+breakB.location;

            StringBuilder sbldr= new StringBuilder();
            // MATEID is built from the prefix and mate tail here and again for the attribute
            // below; both must use the same form.
            sbldr.append("SVTYPE=BND;MATEID=").append(altIdPrefix).append("_").append(altIdMateTail)
                    .append(";MATEPOS=").append(this.matePos)
                    .append(";TYPE=").append(breakA.type).append(":").append(breakA.extent)
                    .append(";INDEX=").append(avgIdx).append(",").append(shortReads).append(";DP=").append(depth).append(";NPAIRS=").append(pairs)
                    .append(";AC=").append(cnt).append(";AC3=").append(primaryCnt).append(",").append(cnt).append(",").append(allCnt)
                    .append(";QUAL=").append(sddev).append(",").append(breakA.minQualDifference).append(0 < dist ? ";DISTANCE=" + dist : "").append(null != groupKey ? ";KEY=" + groupKey : "")
                    .append(null != insert && !insert.isEmpty() ?(overlap ? ";OVLP="  : ";GLUE=")+ insert : "");

            this.info= sbldr.toString();

            this.format= "";
            this.values= "";

            final Allele aRef= Allele.create(this.ref, true);
            final Allele aAlt= Allele.create(this.alt, false);

            VariantContextBuilder vcBldr= new VariantContextBuilder();

            vcBldr.alleles(new ArrayList<Allele>() {{ add(aRef); add(aAlt);  }});
            vcBldr.id(this.id);
            vcBldr.chr(this.chromosome);
            vcBldr.start(this.location);
            if (qual==0) vcBldr.filters(this.filter); else vcBldr.passFilters();
            vcBldr.stop(this.location);
            if (qual<=0)
                vcBldr.log10PError(0.0);
            else
                vcBldr.log10PError(qual * -0.1);

            vcBldr.attribute("MATEID", altIdPrefix+"_"+altIdMateTail);
            vcBldr.attribute("MATEPOS", this.matePos);
            vcBldr.attribute("SVTYPE", "BND");
            vcBldr.attribute("TYPE", ""+breakA.type+":"+breakA.extent);
            vcBldr.attribute("INDEX", ""+avgIdx+","+shortReads);
            vcBldr.attribute("DP", depth);
            vcBldr.attribute("NPAIRS", pairs);
            vcBldr.attribute("AC", cnt);
            vcBldr.attribute("AC3", ""+primaryCnt+","+cnt+","+allCnt);
            vcBldr.attribute("QUAL", ""+sddev+","+breakA.minQualDifference);
            if (0 < dist) vcBldr.attribute("DISTANCE", dist);
            if (null != groupKey) vcBldr.attribute("KEY", groupKey);
            if (null != insert  &&  ! insert.isEmpty())
            {
                if (overlap) vcBldr.attribute("OVLP", insert);
                else vcBldr.attribute("GLUE", insert);
            }

            VariantContext vc= vcBldr.make();

            this.svc= new StructuralVariantContext(vc);
        }

        /**
         * Writes the VCF 4.1 meta lines and the eight-column header line without a FORMAT column,
         * declaring each INFO key as a single String value.
         */
        public static void printHdr(PrintStream out)
        {
            out.println("##fileformat=VCFv4.1");
            out.println("##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type of structural variant\">");
            out.println("##INFO=<ID=MATEID,Number=1,Type=String,Description=\"ID of related break\">");
            out.println("##INFO=<ID=MATEPOS,Number=1,Type=String,Description=\"Position of related break\">");
            out.println("##INFO=<ID=TYPE,Number=1,Type=String,Description=\"Left or Right : location within the read\">");
            out.println("##INFO=<ID=DP,Number=1,Type=String,Description=\"Pileup Read Depth at that location\">");
            out.println("##INFO=<ID=NPAIRS,Number=1,Type=String,Description=\"Number of anomalous pairs around that location\">");
            out.println("##INFO=<ID=AC,Number=1,Type=String,Description=\"Allele Count\">");
            out.println("##INFO=<ID=AC3,Number=1,Type=String,Description=\"Detailled Allele Count: primary alignemnt, primary + secondary alignemnt, everything including non matching breaks\">");
            out.println("##INFO=<ID=QUAL,Number=1,Type=String,Description=\"QUAL components: stddev of position in the read, quality difference before/after the break\">");
            out.println("##INFO=<ID=DISTANCE,Number=1,Type=String,Description=\"Genomic distance between break ends (same chromosome)\">");
            out.println("##INFO=<ID=INDEX,Number=1,Type=String,Description=\"Average index of break in record, number of indices above 75\">");
            out.println("##INFO=<ID=KEY,Number=1,Type=String,Description=\"Sequence around the break\">");
            out.println("##INFO=<ID=GLUE,Number=1,Type=String,Description=\"Additional sequence inserted between aligned sequences\">");
            out.println("##INFO=<ID=OVLP,Number=1,Type=String,Description=\"Sequence belonging to alignment at both ends\">");


            out.println("##GeneratedBy=StructuralInspector");
            out.println("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");
        }

        /**
         * Writes one tab-separated row from the text fields, with quality formatted to two
         * decimals, so 30 becomes 30.00.
         */
        public void print(PrintStream out)
        {
            out.println(chromosome+"\t"+location+"\t"+id+"\t"+ref+"\t"+alt+"\t"+String.format("%.2f",qual)+"\t"+filter+"\t"+info +(null == format ? "\t"+format+"\t"+values : ""));
        }

    }
