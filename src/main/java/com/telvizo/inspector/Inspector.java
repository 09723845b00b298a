/*
 * Finds structural-variant breaks in an aligned-read file and pairs breaks whose read sequences
 * overlap. processBAMFile runs the phases in order. processSAMRecordForLocation turns soft clips,
 * long in-dels and discordant pairs into SequenceBreak records, which recordBreak writes with
 * Kryo. That file is externally sorted, and reconstructBreaksListFromSorted merges equal breaks
 * into a collector file while building the SeqRef library and a 64-bucket table of packed suffix
 * pointers. findCrossReferences reloads each break by file offset, finds partners through the
 * table, and writes supporting reads to a BAM and VCF lines. The Kryo instance, output stream,
 * table, raf and longBreaksMap are shared, so their setup calls must come first.
 */
package com.telvizo.inspector;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

import htsjdk.samtools.AbstractSAMHeaderRecord;
import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMFlag;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMValidationError;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.TextCigarCodec;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.RuntimeIOException;
import htsjdk.samtools.util.SamLocusIterator;
import htsjdk.variant.variantcontext.writer.Options;
import htsjdk.variant.variantcontext.writer.VariantContextWriter;
import htsjdk.variant.variantcontext.writer.VariantContextWriterBuilder;
import htsjdk.variant.vcf.VCFHeader;
import htsjdk.variant.vcf.VCFHeaderLine;

import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.lantetix.ngs.TLqualityScore.ScoreTLVariants;

public class Inspector {

    /**
     * Reads are pooled into bins of this many bases around a break location.
     */
    final static int LOCATION_BINNING_FACTOR = 800;

    /**
     * Receives right soft-clip breaks from processSAMRecordForLocation. Keys are SimpleLocations,
     * and recordBreak uses a SequenceBreak as its own key, so a SequenceBreak is a SimpleLocation.
     */
    private Map<SimpleLocation, SequenceBreak> rightSBreaksMap;
    /**
     * Receives left soft-clip breaks. recordBreaksFromBAM copies its values into the list it
     * returns and then clears it, together with the right soft-clip map and the in-del map.
     */
    private Map<SimpleLocation, SequenceBreak> leftSBreaksMap;
    private Map<SimpleLocation, SequenceBreak> rightHBreaksMap;
    private Map<SimpleLocation, SequenceBreak> leftHBreaksMap;
    /**
     * Receives deletion and insertion breaks from processSAMRecordForLocation.
     */
    private Map<SimpleLocation, SequenceBreak> inDelBreaksMap;
    /**
     * Holds CPLX breaks from long-insert or cross-chromosome pairs, keyed by a location binned
     * with roundOffLocation. Unlike the other maps it is filled in memory, because recordBreak is
     * asked to postpone serialization for these. recordBreaksFromBAM does not clear it, and
     * reportOnMatch later looks up the paired-read evidence here.
     */
    private Map<SimpleLocation, SequenceBreak> longBreaksMap;

    private Map<String, VCFLine> testMap;
    /**
     * Maps a "chromosome:location" string to the first VCF id given to that position, so every
     * later match that touches the same position reuses that id.
     */
    private Map<String, String> pos2id;

    // define runtime parameters

    private boolean dbgOn = true;
    /**
     * Set at the start of processBAMFile. Each progress line prints the time elapsed since then as
     * minutes:seconds.
     */
    public static long runStartTime = 0;
    /**
     * Maximum insert size: above that fragments are considered breaks
     */
    public int maxInsertSize = 5000;
    /**
     * Minimum number of supporting reads for a break to be reconstructed
     */
    private int highThreshold = 0;
    /**
     * Low threshold below which we will not consider some sequence for
     * reconstruction
     */
    private int lowThreshold = 2;
    /**
     * name of the attribute that carries the number of duplicates.
     */
    private String nDuplicatesTag = "XI";
    /**
     * name of the attribute that carries the read quality.
     */
    private String readQualitiesTag = "rq";
    /**
     * Minimum numbers of (consensus) duplicates,
     */
    private int nMinDuplicates = -1;
    /**
     * The minimum quality (phred Q score) for a base to be included, or zero
     */
    private int minQuality = 20;
    /**
     * AND mask of bad flags
     */
    private int flagMask = SAMFlag.NOT_PRIMARY_ALIGNMENT.intValue() | SAMFlag.READ_FAILS_VENDOR_QUALITY_CHECK.intValue()
            | SAMFlag.DUPLICATE_READ.intValue() | SAMFlag.SUPPLEMENTARY_ALIGNMENT.intValue();
    /**
     * Number of bp to add before/after target coordinates for the region of
     * interest
     */
    private int bedPadding = 100;
    /**
     * Maximum number of matches in buckets.
     */
    private int maxSetSize = 12;
    /**
     * The maximum breaking sequence average quality difference between partner
     * (head/tail SC)
     */
    private int maximumBreakQualityDifference = 6;
    /**
     * The maximum levenshtein distance between the sequences compared around
     * both breaks
     */
    private int maxTestDistance = 5;
    /**
     * The maximum allowed levenshtein distance between keys
     */
    private int maxDistanceBetweenKeys = 2;

    /**
     * Only checked for null in findCrossReferences, where a non-null value prints a warning and
     * has no other effect.
     */
    public String alignerCommandLine = null;
    /** The maximum number of distinct variants at the same location. */
    private int maxNumberOfVariants = 3;
    /**
     * Counts recordBreak calls, that is the break records kept after all filters, for the progress
     * output.
     */
    private int nGoodRecords = 0;

    int numSmallInsertWithSoftClip = 0;
    /**
     * When set, processBAMFile opens this file and processOneBreak writes one tab-separated line
     * per break key to it. Otherwise the stream passed to processBAMFile is used, and a null
     * stream disables these lines.
     */
    public String dbgIntermediateFileName = null;
    /**
     * A positive value makes recordBreaksFromBAM stop after that many read records. Zero or a
     * negative value reads them all.
     */
    private int debugLimit = -1;

    /**
     * Per-chromosome regions; readCoveredBedFile sorts each list by start. Null means no BED file
     * was read. isCovered then returns an empty string, and findMatches treats every location as
     * covered.
     */
    private Map<String, ArrayList<Region>> covered = null;

    /** Minimum length of a key indexed in the SeqTable */
    private static final int SEQTABLE_MIN_KEY_LENGTH = 30;
    /** We only consider the '3' first bases to speed up matching. */
    private static final int NUM_BASES_PRE_ASSIGNED_SEQTABLE = 3;
    /** ==  2 ^ (2*NUM_BASES_PRE_ASSIGNED_SEQTABLE) */
    private static final int SEQTABLE_PRE_ASSIGNED_SIZE = (int) Math.pow(4, NUM_BASES_PRE_ASSIGNED_SEQTABLE);

    /**
     * Initial size of each SeqTable bucket.
     */
    private static final int SEQTABLE_INIT_ARRAY_SIZE = 64384;

    /**
     * Cleared by addToSeqTable and set by sortSeqTable. findInSeqTable refuses to search while it
     * is false, because its binary search needs sorted buckets.
     */
    private boolean seqTableSorted = false;
    /**
     * One bucket per three-base prefix. Each entry packs a library index in the high 32 bits and
     * an offset into that entry's full sequence in the low 32 bits, so each entry points at one
     * suffix.
     */
    private long[][] seqTable;
    /**
     * Number of elements in the seq Table.
     */
    private int[] seqTableIdx;

    /**
     * Written by recordBreaksFromBAM, read by the external sort, and then deleted. processBAMFile
     * sets it to <output>.locations.dat before recording starts.
     */
    private File breakLocationFile = null;
    /**
     * Kryo output shared by two phases. recordBreaksFromBAM points it at the locations file, and
     * reconstructBreaksListFromSorted points it at the collector file, where processOneBreak
     * measures offsets with total(). Each phase closes it in its finally block.
     */
    private Output output = null;
    /**
     * Created by initializeKryoSerializer. The same instance writes and reads every serialized
     * break and is handed to the external sort, so every side shares its class registrations.
     */
    private Kryo kryo = null;
    private PrintStream pw2 = null;
    /**
     * Counts the library entries added to the table, not their suffixes.
     */
    int nElInTable = 0;

    /**
     * Key count above which mergeCloseSeqBreak may return without merging.
     */
    static int MERGE_SEQBREAK_HEURISTIC_SIZE = 250;
    /**
     * findMatches gives up on a query whose table lookup returns more than this many candidate
     * suffixes.
     */
    private static int MAX_NUMBER_OF_MATCHES = 250;

    /**
     * Assuming a word seqLength of size 3, this function the index of a 3-bases
     * sequence, using values ranging form 0 (= "AAA") to SEQTABLE_PRE_ASSIGNED_SIZE - 1 (=
     * "TTT")
     * 
     * @param b
     *            A reference on the sequence
     * @param offset
     *            The offset of the sequence header
     * @return A 6 bits integer mapping the sequence header (first 3 bases).
     */
    public int getSeqTableIndex(byte[] b, int offset) {
        int ret = 0;
        for (int i = 0; i < NUM_BASES_PRE_ASSIGNED_SEQTABLE; i++) {
            byte v = 0;
            // Bases other than G, C and T, such as A or N, leave v at 0 and so count as A. Each
            // base shifts the value two bits left before adding its own code. For "GCT", G gives
            // 2, C gives 1 + 8 = 9, and T gives 3 + 36 = 39. The three bytes starting at offset
            // must exist.
            switch (b[offset + i]) {
            case 'G':
                v = 2;
                break;
            case 'C':
                v = 1;
                break;
            case 'T':
                v = 3;
                break;
            }
            ret = v + (ret << 2);
        }
        return ret;
    }

    /**
     * Allocates 64 buckets of 64384 longs each, about 33 MB up front, with no entries used yet.
     * processBAMFile calls it before reconstructBreaksListFromSorted, whose processOneBreak fills
     * the table.
     */
    public void initSeqTable() {
        this.seqTable = new long[SEQTABLE_PRE_ASSIGNED_SIZE][];
        this.seqTableIdx = new int[SEQTABLE_PRE_ASSIGNED_SIZE];
        for (int i = 0; i < SEQTABLE_PRE_ASSIGNED_SIZE; i++) {
            this.seqTable[i] = new long[SEQTABLE_INIT_ARRAY_SIZE];
            this.seqTableIdx[i] = 0;
        }
    }

    /**
     * Helper function to update the hash table fo breaks.
     * 
     * @param library
     *            The list of breaking sequences
     * @param index
     *            The index in the library list of this break
     */
    public void addToSeqTable(ArrayList<SeqRef> library, int index) {
        // Indexes every suffix of the entry's full sequence that is longer than
        // SEQTABLE_MIN_KEY_LENGTH, each one in the bucket of its first three bases.
        SeqRef q = library.get(index);
        seqTableSorted = false;
        // For a 100-base sequence the offsets run from 0 to 69, giving 70 entries, each suffix at
        // least 31 bases long. A sequence of 30 bases or fewer adds nothing.
        for (int offset = 0; offset < q.full.length - SEQTABLE_MIN_KEY_LENGTH; offset++) {
            // k selects the bucket by the suffix's first three bases. For index 5 and offset 12,
            // the entry stored below is 5 * 2^32 + 12, which readers split again with >>> 32 and
            // the low 32-bit mask.
            int k = getSeqTableIndex(q.full, offset);
            // A full bucket grows by a quarter, for instance from 64384 to 80480 entries. Once
            // sortSeqTable has trimmed a bucket to its used size, the next add here grows it at
            // once.
            if (this.seqTableIdx[k] == this.seqTable[k].length) {
                this.seqTable[k] = Arrays.copyOf(this.seqTable[k],
                        this.seqTable[k].length * 5 / 4);
            }
            // We put the ref as MSB and offset as LSB:
            this.seqTable[k][this.seqTableIdx[k]++] = (((long) index) << 32)
                    | offset;
        }
        nElInTable++;
        return;
    }

    /**
     * Sorts every bucket of the seq table, one thread per bucket.
     */
    public void sortSeqTable(ArrayList<SeqRef> library) {
        // Sorting is skipped when no entry has been added since the last sort.
        if (seqTableSorted)
            return;
        System.out.println("Sorting table...");
        long t1 = System.currentTimeMillis();
        // Let's prepare to launch different threads to sort different buckets.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime
                .getRuntime().availableProcessors());

        // This local count, not the field of the same name, adds up the bucket sizes the workers
        // return, for the message printed below.
        int nElInTable = 0;
        try {
            // create a list to hold the Future object associated with Callable
            List<Future<ProgressStats>> list = new ArrayList<Future<ProgressStats>>();

            // Create SorterWorker objects to sort each seqTable
            ArrayList<Callable<ProgressStats>> callables = new ArrayList<Callable<ProgressStats>>();
            // Each bucket is first cut to its used length, so the sort and later binary searches
            // see no unused zero slots, which would decode as offset 0 of library entry 0. From
            // here on each array's length equals its count.
            for (int i = 0; i < seqTable.length; ++i) {
                // reduce the size to the number of used elements:
                this.seqTable[i] = Arrays.copyOf(this.seqTable[i],
                        this.seqTableIdx[i]);
                // Each worker sorts only its own bucket and only reads the library, so the 64
                // sorts can run on the pool at the same time.
                callables.add(new SorterWorker(library, i));
            }

            // invokeAll returns once every worker has finished. future.get then rethrows a
            // worker's exception wrapped in an ExecutionException.
            list = executor.invokeAll(callables);

            for (Future<ProgressStats> future : list) {
                ProgressStats p = future.get();
                nElInTable += p.nSorted;
            }
            // All tasks are finished by this point, so shutdown and the two-minute wait only
            // release the pool threads.
            executor.shutdown();
            executor.awaitTermination(2, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        long t2 = System.currentTimeMillis();
        // Elapsed time is printed in whole minutes, so a sort that takes under a minute shows 0.
        System.out.println("\nINFO: sorting " + nElInTable + " took "
                + (t2 - t1) / (60 * 1000) + " min.");

        seqTableSorted = true;
        return;
    }

    /**
     * Sorts bucket i in place by the suffixes its entries point to, and returns idx plus the
     * bucket's entry count. SorterWorker passes idx 0, so the result is the count itself. With
     * debugging on, it prints bucket:count and, after every eighth bucket, a line with the elapsed
     * time. Calls run on pool threads, so these prints may interleave.
     */
    public int sortOneSeqTable(ArrayList<SeqRef> library, int idx, int i) {
        LongArrays.quickSort(seqTable[i], new SeqTableEntryComparator(library));

        int ret = idx + seqTableIdx[i];

        if (dbgOn) {
            System.err.print(" " + i + ":" + seqTableIdx[i]);
            if (0 == (i+1) % 8) {
                int sec1 = (int) (System.currentTimeMillis() - runStartTime) / 1000;
                System.err.println("\t " + (sec1 / 60) + ":"
                        + (((sec1 % 60 < 10) ? "0" : "") + (sec1 % 60)) + " ");
            }
        }
        return ret;
    }

    /**
     * What a SorterWorker hands back: the entry count of the bucket it sorted.
     */
    static class ProgressStats {
        final int nSorted;

        ProgressStats(int nSorted) {
            this.nSorted = nSorted;
        }
    }

    /**
     * Sorts one bucket of the seq table through sortOneSeqTable.
     */
    class SorterWorker implements Callable<ProgressStats> {
        final ArrayList<SeqRef> library;
        final int bucket;

        SorterWorker(ArrayList<SeqRef> library, int bucket) {
            this.library = library;
            this.bucket = bucket;
        }

        @Override
        public ProgressStats call() {
            // The bucket's entry count becomes the nSorted value that sortSeqTable adds up.
            return new ProgressStats(sortOneSeqTable(library, 0, bucket));
        }
    }

    /**
     * Returns every entry in the bucket of s's first three bases whose suffix agrees with s over
     * their common length, so one of the two is a prefix of the other. The table must be sorted
     * and s must have at least three characters. Entries sharing a prefix sit next to each other
     * once sorted, so the hits form one run around the binary-search position. Entries at and
     * after that position come first in the result, followed by those before it, nearest first.
     */
    public ArrayList<SequenceWithOffset> findInSeqTable(
            final ArrayList<SeqRef> library, String s) {
        ArrayList<SequenceWithOffset> ret = null;
        if (!this.seqTableSorted)
            throw new RuntimeException(
                    "Internal error in findInSeqTable().");

        // The key is compared as its bytes. The bucket index is taken from its first three bytes,
        // so only one bucket is ever searched.
        final byte[] keyBytes = s.getBytes();
        // we will compare keyBytes with head + index = element

        int k = getSeqTableIndex(s.substring(0, NUM_BASES_PRE_ASSIGNED_SEQTABLE)
                .getBytes(), 0);

        // a negative value stands for the searched key itself
        int result = LongArrays.binarySearch(seqTable[k], -1, new LongComparator() {
                    @Override
                    public int compare(final Long a, final Long b) {
                        return compare(a.longValue(), b.longValue());
                    }

                    // Packed entries are never negative, because both the library index and the
                    // offset fit in non-negative ints, so a negative value can stand for the
                    // search key. The key's bytes are compared from offset 0. This order must stay
                    // identical to SeqTableEntryComparator, or the binary search lands in the wrong
                    // place.
                    @Override
                    public int compare(long q1, long q2) {
                        byte[] o1 = null;
                        int offo1 = 0;
                        byte[] o2 = null;
                        int offo2 = 0;
                        if (q1 < 0) {
                            o1 = keyBytes;
                        } else {
                            SeqRef ref1 = library.get((int) (q1 >>> 32));
                            o1 = ref1.full;
                            offo1 = (int) (q1 & 0x00000000FFFFFFFFL);
                        }
                        if (q2 < 0) {
                            o2 = keyBytes;
                        } else {
                            SeqRef ref2 = library.get((int) (q2 >>> 32));
                            o2 = ref2.full;
                            offo2 = (int) (q2 & 0x00000000FFFFFFFFL);
                        }
                        int ret = 0;
                        while (offo1 < o1.length && offo2 < o2.length) {
                            ret = (o1[offo1] - o2[offo2]);
                            if (ret != 0)
                                break;
                            offo1++;
                            offo2++;
                        }
                        // if they have been equal so far, then return a result
                        // based on the longest one
                        if (ret == 0) {
                            if (offo1 == o1.length) {
                                if (offo2 == o2.length) {
                                    ret = 0;
                                } else {
                                    ret = -1;
                                }
                            } else {
                                ret = 1;
                            }
                        }
                        return ret;
                    }
                });

        // With no exact hit, binarySearch returns -(insertion point) - 1, so -4 becomes 3. That is
        // the first entry sorting after the key, where any run of longer suffixes that start with
        // the key begins.
        if (0 > result)
            // no exact match in the index array, result contains (- index - 1)
            result = -result - 1;

        // get all hits till end of array
        ret = new ArrayList<SequenceWithOffset>();
        // Walks forward while entries still match and stops at the first that does not. The bound
        // is the bucket count, which equals the trimmed array length.
        for (int i = result; i < this.seqTableIdx[k]; i++) {
            SequenceWithOffset x = new SequenceWithOffset(library,
                    this.seqTable[k][i]);
            if (!x.isMatch(s))
                break;
            ret.add(x);
        }
        // get all hits till beginning of array
        for (int i = result - 1; 0 <= i; i--) {
            // Walks backward from the entry just before the start position. This catches suffixes
            // that are prefixes of s, which sort before it, and equal entries when the search
            // landed inside a run of them.
            SequenceWithOffset x = new SequenceWithOffset(library,
                    this.seqTable[k][i]);
            if (!x.isMatch(s))
                break;
            ret.add(x);
        }

        return ret;
    }

    /**
     * Pairs a library entry with an offset into its full sequence, which is one suffix from the
     * table. The second constructor decodes it from a packed table entry.
     */
    class SequenceWithOffset implements Comparable<Object> {
        final SeqRef ref;
        final int offset;

        SequenceWithOffset(SeqRef ref, int offset) {
            this.ref = ref;
            this.offset = offset;
        }

        /**
         * @param library
         *            The list of breaking sequences
         * @param val
         *            Index in the library (MSB) and offset in the sequence
         *            (LSB).
         */
        SequenceWithOffset(ArrayList<SeqRef> library, long val) {
            this.ref = library.get((int) (val >>> 32));
            this.offset = (int) (val & 0x00000000FFFFFFFFL);
        }

        @Override
        public String toString() {
            // Shows up to 30 bases starting at the offset, taken from the best record's bases
            // rather than from full. They are followed by the best record's chromosome:location
            // and +offset.
            return new String(ref.getBest().bases).substring(offset,
                    Math.min(offset + SEQTABLE_MIN_KEY_LENGTH,
                            ref.getBest().bases.length))
                    + "_"
                    + ref.getBest().chromosome
                    + ":"
                    + ref.getBest().location
                    + "+"
                    + offset;
        }

        @Override
        public int compareTo(Object obj) {
            // Orders this suffix against another suffix, a byte array or a String read from its
            // start. It uses the same byte-wise, shorter-first rule as the table comparators, and
            // any other argument compares as equal.
            byte[] o1 = ref.full;
            int offo1 = offset;
            byte[] o2;
            int offo2 = 0;
            if (obj instanceof SequenceWithOffset) {
                o2 = ((SequenceWithOffset) obj).ref.full;
                offo2 = ((SequenceWithOffset) obj).offset;
            } else if (obj instanceof byte[]) {
                o2 = (byte[]) obj;
            } else if (obj instanceof String) {
                o2 = ((String) obj).getBytes();
            } else
                return 0;

            // we compare each char till one is bigger than the other, if same
            // we compare the next one and so on
            int ret = 0;
            while (offo1 < o1.length && offo2 < o2.length) {
                ret = (o1[offo1] - o2[offo2]);
                if (ret != 0)
                    break;
                offo1++;
                offo2++;
            }
            // if they have been equal so far, then return a result based on the
            // longest one
            if (ret == 0) {
                if (offo1 == o1.length) {
                    if (offo2 == o2.length) {
                        ret = 0;
                    } else {
                        ret = -1;
                    }
                } else {
                    ret = 1;
                }
            }
            return ret;
        }

        boolean isMatch(String sub) {
            // True when the suffix and sub agree over their common length, so a suffix shorter
            // than sub also matches if it is a prefix of sub. For example, the suffix "ACGTAC"
            // matches "ACG" and "ACGTACGG", but not "ACT".
            byte[] o1 = ref.full;
            int offo1 = offset;
            byte[] o2;
            int offo2 = 0;
            o2 = sub.getBytes();

            int ret = 0;
            while (offo1 < o1.length && offo2 < o2.length) {
                ret = (o1[offo1] - o2[offo2]);
                if (ret != 0)
                    break;
                offo1++;
                offo2++;
            }
            // Match only if they are equal till the end!
            return (ret == 0);
        }
    }

    /**
     * Starts with no BED regions and empty break maps. The seq table stays unallocated until
     * initSeqTable is called.
     */
    public Inspector() {
        covered = null;
        rightSBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        leftSBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        rightHBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        leftHBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        inDelBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        longBreaksMap = new HashMap<SimpleLocation, SequenceBreak>();
        testMap = new HashMap<String, VCFLine>();
        pos2id = new HashMap<String, String>();
    }

    /**
     * A half-open span [start, stop) with a name, built from one BED line widened by bedPadding.
     */
    public class Region implements Comparable<Object> {
        final int start;
        final int stop;
        final String name;

        Region(int a, int b, String n) {
            start = a;
            stop = b;
            name = n;
        }

        @Override
        public int compareTo(Object obj) {
            if (obj instanceof Region) {
                Region o = (Region) obj;
                int ret = start - o.start;
                if (0 != ret)
                    return ret;
                return stop - o.stop;
            } else if (obj instanceof Integer) {
                Integer o = (Integer) obj;
                // Against an Integer only start is compared, so a region starting at 500 is
                // greater than 400 whatever its stop. Any other argument makes this region compare
                // as smaller.
                return start - o.intValue();
            }
            return -1;
        }

        public boolean covers(int location) {
            // Start is inclusive and stop exclusive: [900, 2100) covers 900 and 2099 but not 2100.
            return ((location >= start) && (location < stop));
        }
    }

    /**
     * Returns the name of a region covering location on chr. It returns the empty string when no
     * BED file was read, and null when the chromosome has no regions or the search finds no
     * covering one. The binary search steers by region starts, so it needs each list sorted, as
     * readCoveredBedFile leaves it.
     */
    String isCovered(String chr, int location) {
        if (null == covered)
            return "";

        ArrayList<Region> regions = covered.get(chr);

        if (null == regions)
            return null;

        int least = 0;
        int highest = regions.size() - 1;

        // binary search for a region covering the location
        while (highest >= least) {
            // Example with regions [100,300) and [500,700) and location 550. Midpoint 0 does not
            // cover the location and starts before it, so least becomes 1. Midpoint 1 covers it,
            // and its name is returned.
            int midpoint = (highest + least) / 2;

            Region b = regions.get(midpoint);
            if (b.covers(location))
                return b.name;
            else if (b.start < location) {
                // b before the location: we increase left
                least = midpoint + 1;
                if (least >= regions.size())
                    break;
            } else {
                // b after the location: we decrease highest
                highest = midpoint - 1;
                if (0 > highest)
                    break;
            }
        }
        return null;
    }

    /**
     * Loads BED regions into covered, padded by bedPadding on both sides, and sorts each
     * chromosome's list for isCovered. Returns false when the file cannot be opened. By then
     * covered has already been replaced by an empty map, so isCovered returns null for every
     * chromosome. A non-numeric coordinate throws NumberFormatException.
     */
    boolean readCoveredBedFile(String coveredFileName) throws IOException {
        covered = new HashMap<String, ArrayList<Region>>();
        BufferedReader pwr = null;
        try {
            pwr = new BufferedReader(new FileReader(coveredFileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        while (pwr.ready()) {
            String line = pwr.readLine();
            if (null == line)
                break;
            // Header lines of the browser and track kinds carry no region.
            if ((line.startsWith("browser")) || (line.startsWith("track")))
                continue;
            String[] tokens = line.split("\t");
            // Lines with fewer than three tab-separated fields are skipped.
            if (3 > tokens.length)
                continue;

            ArrayList<Region> list = covered.get(tokens[0]);
            if (list == null) {
                list = new ArrayList<Region>();
                covered.put(tokens[0], list);
            }

            // For "chr1\t1000\t2000\tgeneA" with padding 100, this adds [900, 2100) named geneA.
            // Without a fourth field the name is "*".
            list.add(new Region(Integer.parseInt(tokens[1]) - getBedPadding(),
                    Integer.parseInt(tokens[2]) + getBedPadding(),
                    (tokens.length > 3) ? tokens[3] : "*"));
        }
        pwr.close();
        for (String key : covered.keySet()) {
            ArrayList<Region> list = covered.get(key);
            // isCovered's binary search relies on this sort by start, then by stop.
            Collections.sort(list);
        }
        return true;
    }

    /**
     * Snaps a position to a multiple of LOCATION_BINNING_FACTOR (800), so nearby positions share a
     * CPLX key. If the nearest multiple is more than 266 bases away, the result is instead the
     * multiple nearest to location + 400. That shifted value always lies within 134 bases of a
     * multiple, so there is at most one recursive call. For example, 1000 gives 800 (200 off).
     * 1300 is 300 off 1600, so 1700 is tried, which also gives 1600.
     */
    public int roundOffLocation(int location) {
        // round to the nearest multiple of the bin size
        int rounded = LOCATION_BINNING_FACTOR
                * (int) (location / (float) LOCATION_BINNING_FACTOR + 0.5);
        // if we are off for more than 1 third of the bin size, retry with
        // offset bin size / 2
        if ((LOCATION_BINNING_FACTOR / 3) < Math.abs(location - rounded)) {
            return roundOffLocation(location
                    + (LOCATION_BINNING_FACTOR / 2));
        } else {
            return rounded;
        }
    }

    /**
     * Stores the reader's sequence dictionary in the static field SimpleLocation.contigs. A null
     * reader or any exception leaves that field unchanged.
     */
    public void setContigDictionary(SamReader samReader) {
        if (null == samReader)
            return;

        try {
            SimpleLocation.contigs = samReader.getFileHeader()
                    .getSequenceDictionary();
        } catch (Exception e) {

        }
    }

    // This method reads all reads from a BAM file to build a map of location
    // and sequence information for breaks.
    public ArrayList<SequenceBreak> recordBreaksFromBAM(SamReader samReader,
            Map<SimpleLocation, SequenceBreak> hashMap) {

        // Requires breakLocationFile to be set and the Kryo instance created; processBAMFile does
        // both. Soft-clip and in-del breaks are written to the file one read at a time, while CPLX
        // breaks gather in longBreaksMap.
        try {
            // Breaks are collected into breakLocationFile, which sortSequenceBreakObjsInFile
            // sorts afterwards.
            output = new Output(new FileOutputStream(breakLocationFile));

            int count = 0;
            // Counters by break kind: [0] left soft clips, [1] right soft clips, [4] in-dels and
            // [5] CPLX. processSAMRecordForLocation increments them, including for SA and XA
            // alignments.
            int[] stats = new int[6];
            SAMRecordIterator sequenceReader = samReader.iterator();
            while (sequenceReader.hasNext()) {
                SAMRecord samRecord = sequenceReader.next();
                // debugLimit is checked after a record is fetched, so a limit of 1000 counts
                // exactly 1000 records.
                if ((0 < getDebugLimit()) && count >= getDebugLimit())
                    break;
                count++;
                if (isDbgOn()) {
                    if (0 == (count % 200000)) {
                        System.out.print(".");
                    }
                    if (0 == (count % 10000000)) {
                        System.out.print(" " + (count / 1000000) + "M reads, "
                                + nGoodRecords + " considered");
                        int sec1 = (int) (System.currentTimeMillis() - runStartTime) / 1000;
                        System.out.println("\t " + (sec1 / 60) + ":"
                                + (((sec1 % 60 < 10) ? "0" : "") + (sec1 % 60))
                                + " ");
                    }

                }

                // Records with any flagMask bit set (secondary, failing vendor checks, duplicate
                // or supplementary) are dropped before any other work. Supplementary alignments
                // are reached instead through the SA tag of their primary record.
                int flags = samRecord.getFlags();

                // filter out fluff from samfile
                if (0 != (flags & flagMask))
                    continue;

                // -1 stands for no duplicate count. Only an Integer value of the nDuplicatesTag
                // attribute replaces it, and recordBreak keeps the largest value per break as
                // maxNDups.
                int key = -1;
                Object o = samRecord.getAttribute(getnDuplicatesTag());
                if (null != o && (o instanceof Integer))
                    key = (Integer) o;

                // only mapped reads
                if (0 == (flags & SAMFlag.READ_UNMAPPED.intValue()))
                    processSAMRecordForLocation(samRecord, key,
                            samRecord.getReferenceName(),
                            samRecord.getAlignmentStart(),
                            samRecord.getReadNegativeStrandFlag() ? '-' : '+',
                            samRecord.getCigar(), 0, stats);

            }

            sequenceReader.close();
            output.flush();
            // Kinds [0], [1] and [4] are serialized per read. CPLX records ([5]) stay in memory
            // and are left out of this count.
            int countSerialized = (stats[0] + stats[1] + stats[4]);
            
            if (isDbgOn()) {

                System.out.println("\n" + count + " reads, " + nGoodRecords
                        + " considered (" + stats[0] + ", " + stats[1] + ", "
                        + stats[2] + ", " + stats[3] + ", " + stats[4] + ", "
                        + stats[5] + ")");
                System.out.println("Number of recs serialized "+ countSerialized);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // allocate list object and copy all breaks to it

        ArrayList<SequenceBreak> breaks = new ArrayList<SequenceBreak>();
        // Gathers the values of the break maps into one list, which is then sorted by
        // SequenceBreak's own ordering.
        addToList(breaks, this.leftSBreaksMap);
        addToList(breaks, this.rightSBreaksMap);
        addToList(breaks, this.leftHBreaksMap);
        addToList(breaks, this.rightHBreaksMap);
        addToList(breaks, this.inDelBreaksMap);

        Collections.sort(breaks);

        // The hard-clip maps and longBreaksMap are left untouched. longBreaksMap is read later by
        // reportOnMatch.
        this.leftSBreaksMap.clear();
        this.rightSBreaksMap.clear();
        this.inDelBreaksMap.clear();

        System.gc();

        return breaks;
    }

    @SuppressWarnings("unchecked")
    public void initializeKryoSerializer() {
        // create a serialization engine to dump objects to collector file

        kryo = new Kryo();
        // JavaSerializer stores these types with standard Java serialization instead of Kryo's
        // field serializer, so they must implement Serializable. Registration assigns ids in call
        // order, and every reader of these files uses this same instance.
        kryo.register(SequenceBreak.class, new JavaSerializer());
        kryo.register(SimpleLocation.class, new JavaSerializer());
        kryo.register(LocatedSAMRecord.class, new JavaSerializer());
        kryo.register(Cigar.class, new JavaSerializer());
        kryo.register(CigarElement.class, new JavaSerializer());
        kryo.register(CigarOperator.class, new JavaSerializer());
        kryo.register(SAMSequenceDictionary.class, new JavaSerializer());
        kryo.register(SAMSequenceRecord.class, new JavaSerializer());
        kryo.register(AbstractSAMHeaderRecord.class, new JavaSerializer());
        kryo.register(SAMRecord.class, new JavaSerializer());
        kryo.register(SAMValidationError.class, new JavaSerializer());
    }

    /**
     * Sorts breakLocationFile into outputFile with ExternalSortBinary in two steps. sortInBatch
     * writes sorted batches into tmpFolderFile, and mergeSortedFiles merges them, using the same
     * Kryo instance and the default comparator. A ClassNotFoundException is only printed, while an
     * IOException is rethrown.
     */
    @SuppressWarnings("unchecked")
    public void sortSequenceBreakObjsInFile(File fileInput, File outputFile,
            File tmpFolderFile) throws IOException {
        // sort objects in the collector file

        Comparator<SequenceBreak> defaultcomparator = ExternalSortBinary.defaultcomparator;
        // how much to sort in memory before spilling out to disk
        int maxFileSize = 1024;

        Charset cs = Charset.defaultCharset();
        // The temporary folder is created if missing. processBAMFile gives it a random name and
        // deletes it at the end.
        if (!tmpFolderFile.exists())
            tmpFolderFile.mkdir();
        boolean removeduplicates = false;
        boolean removeduplicatesinRun = false;
        boolean printstatistics = true;
        boolean parallel = false;
        int numthreads = 0;
        ExternalSortBinary.setKryo(kryo);

        try {
            List<File> l = ExternalSortBinary.sortInBatch(
                    breakLocationFile, defaultcomparator, maxFileSize, cs,
                    tmpFolderFile, parallel, numthreads, removeduplicates,
                    removeduplicatesinRun);

            if (printstatistics)
                System.out.println("created " + l.size() + " tmp files");
            // merge sorted files

            if (Files.deleteIfExists(breakLocationFile.toPath()))
                System.out.println("Deleted locations.dat file ");

            // The merge reads only the batch files, which is why the unsorted file could already
            // be deleted above.
            ExternalSortBinary.mergeSortedFiles(l, outputFile,
                    defaultcomparator, cs, parallel, removeduplicatesinRun,
                    removeduplicates);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        }

    }

    public void processSAMRecordForLocation(SAMRecord samRecord, int key,
            String refName, int alignmentStart, char strand, Cigar cig,
            int recursionLevel, int[] stats) throws IOException {
        // the 0 recursion level record contains the actual QNAME, the
        // supplementary and alternative alignments are processed one level
        // deeper
        // Assumes the CIGAR has at least one element. With a single element it serves as both
        // first and last.
        CigarElement cigE0 = cig.getCigarElement(0);

        CigarOperator cigOp0 = cigE0.getOperator();

        CigarElement cigEL = cig.getCigarElement(cig.numCigarElements() - 1);
        CigarOperator cigOpL = cigEL.getOperator();

        CigarOperator cigOpI = null;
        int inDelEl = -1;
        int inDelLength = 0;
        // location, type and sequence of a potential in-del event
        for (int el = 1; el < (cig.numCigarElements() - 1); el++) {
            CigarElement cigEi = cig.getCigarElement(el);
            switch (cigEi.getOperator()) {
            case D:
            case I:
                if ((cigEi.getLength() > LocatedSAMRecord.minInDel)
                        && (cigEi.getLength() > inDelLength)) {
                    inDelLength = cigEi.getLength();
                    cigOpI = cigEi.getOperator();
                    inDelEl = el;
                }
                break;
            }
        }

        // Set to 1 when either end passes the OC check as a soft clip, even if that clip is too
        // short or fails the quality tests. Once set, it blocks the CPLX case below.
        int clipped = 0;
        SimpleLocation.Type breakType;
        // The insert size and mate fields always come from samRecord, even when this call handles
        // an SA or XA alignment.
        int inferredInsertSize = samRecord.getInferredInsertSize();

        // only consider 0 level recursion for the original cigar
        Object oc = null;
        // The original-CIGAR tag OC is consulted only for the read's own alignment, not for
        // alternative ones.
        if (0 == recursionLevel) {
            oc = samRecord.getAttribute("OC");
        }

        if (CigarOperator.SOFT_CLIP == cigOp0) {
            // && binds tighter than ||. The clip therefore counts when there is no OC, or when OC
            // is a String starting with the same clip, such as "25S" for a 25-base clip. Any other
            // OC value rejects it.
            if ((null == oc)
                    || (oc instanceof String)
                    && (((String) oc).startsWith(cigE0.getLength() + "S"))) {

                clipped = 1;
                final int scLength0 = cigE0.getLength();
                // The clip must be longer than LocatedSAMRecord.minOverHang.
                if (LocatedSAMRecord.minOverHang < scLength0) {
                    final LocatedSAMRecord lsr = new LocatedSAMRecord(refName,
                            alignmentStart, strand, cig, cigE0.getLength(),
                            SimpleLocation.Type.LS, alignmentStart, samRecord,
                            recursionLevel == 0);

                    // Kept only when the quality difference across the break is at most
                    // maximumBreakQualityDifference (6 by default) and both average qualities
                    // reach minQuality (20 by default).
                    if ((Math.abs(lsr.getBreakAverageQualityDifference()) <= getMaximumBreakQualityDifference())
                            && (lsr.aveQual1 >= getMinQuality())
                            && (lsr.aveQual2 >= getMinQuality())) {
                        recordBreak(leftSBreaksMap, lsr, key, false);
                        stats[0]++;
                    }
                }
            }
        }

        if (CigarOperator.SOFT_CLIP == cigOpL) {
            // For the trailing clip, only the last character of OC must be S; its length is not
            // checked.
            if ((null == oc)
                    || (oc instanceof String)
                    && (((String) oc).charAt(((String) oc).length() - 1) == 'S')) {
                clipped = 1;
                final int scLength2 = cigEL.getLength();
                if (LocatedSAMRecord.minOverHang < scLength2) {
                    // The break sits on the last aligned reference base. Start 1000 with 80M20S
                    // gives 1000 + 80 - 1 = 1079.
                    final LocatedSAMRecord lsr = new LocatedSAMRecord(refName,
                            alignmentStart, strand, cig, cigEL.getLength(),
                            SimpleLocation.Type.RS, alignmentStart
                                    + cig.getReferenceLength() - 1,
                            samRecord, recursionLevel == 0);

                    if ((Math.abs(lsr.getBreakAverageQualityDifference()) <= getMaximumBreakQualityDifference())
                            && (lsr.aveQual1 >= getMinQuality())
                            && (lsr.aveQual2 >= getMinQuality())) {
                        recordBreak(rightSBreaksMap, lsr, key, false);
                        stats[1]++;
                    }
                }
            }
        }

        // In-del breaks skip the quality filters applied to clips.
        if (null != cigOpI) {

            breakType = (CigarOperator.D == cigOpI) ? SimpleLocation.Type.DEL
                    : SimpleLocation.Type.IN;

            // add up the reference length in each of the cigar pieces up to
            // and excluding the in-del
            int locationOffset = 0;
            // The break position adds the reference length of all elements before the in-del.
            // Start 1000 with 10S30M60D40M, taking the 60D as qualifying, gives 1000 + 30 = 1030,
            // since the soft clip spans no reference.
            Cigar testCig = new Cigar();
            for (int el = 0; el < inDelEl; el++)
                testCig.add(cig.getCigarElement(el));
            locationOffset += testCig.getReferenceLength();

            final LocatedSAMRecord lsr = new LocatedSAMRecord(refName,
                    alignmentStart, strand, cig, inDelLength, breakType,
                    alignmentStart + locationOffset, samRecord,
                    recursionLevel == 0);

            recordBreak(inDelBreaksMap, lsr, key, false);
            stats[4]++;

        }

        // CPLX evidence needs an unclipped read plus either an absolute insert size above
        // maxInsertSize (5000) or a paired read whose mate maps to another reference index.
        if ((0 == clipped)
                && ((maxInsertSize < Math.abs(inferredInsertSize)) || (samRecord
                        .getReadPairedFlag() && !samRecord.getReferenceIndex().equals(samRecord
                        .getMateReferenceIndex())))) {
            int p2;
            int isize;
            int availCigarLength = cig.getReferenceLength();
            // The position is the read end facing the mate. For a positive insert size, p2 is one
            // past the last aligned base and isize is the gap to the mate start. For a negative
            // one, p2 is the alignment start. Example: start 10000, 100 reference bases and mate
            // at 17900 give p2 10100 and isize 7800.
            if (inferredInsertSize > 0) {
                p2 = alignmentStart + availCigarLength;
                isize = samRecord.getMateAlignmentStart() - p2;
            } else if (inferredInsertSize < 0) {
                p2 = alignmentStart;
                isize = alignmentStart - samRecord.getMateAlignmentStart();
            } else {
                p2 = alignmentStart;
                isize = 0;
            }

            // For 10100 the nearest multiple, 10400, is 300 away, more than 266. So 10500 is
            // rounded instead, which still gives 10400.
            int locationRounded = roundOffLocation(p2);

            final LocatedSAMRecord lsr = new LocatedSAMRecord(refName,
                    alignmentStart, strand, cig, isize, SimpleLocation.Type.CPLX,
                    locationRounded, samRecord, recursionLevel == 0);

            // Postponed serialization keeps CPLX breaks in longBreaksMap, so all reads of one bin
            // accumulate in a single SequenceBreak.
            recordBreak(this.longBreaksMap, lsr, key, true);
            stats[5]++;

        }
        // supplementary alignments are only followed from the top level
        String sa = samRecord.getStringAttribute("SA");

        // SA entries read as reference, position, strand and CIGAR, followed by further fields.
        // The recursion passes level 1, so supplementary entries of those alignments are not
        // followed. String.split drops the empty piece after a final ";".
        if ((null != sa) && (0 == recursionLevel)) {
            String[] newRecords = sa.split(";");

            for (String record : newRecords) {
                String[] val = record.split(",");
                Cigar altCig = TextCigarCodec.decode(val[3]);
                processSAMRecordForLocation(samRecord, key, val[0],
                        Integer.parseInt(val[1]), val[2].charAt(0), altCig,
                        recursionLevel + 1, stats);
            }
        }

        // XA:Z:(chr,pos,CIGAR,NM;)
        String xa = samRecord.getStringAttribute("XA");
        // XA entries carry a reference, a signed position and a CIGAR. A negative position marks
        // the reverse strand, so -5000 becomes position 5000 on '-'.
        if ((null != xa) && (0 == recursionLevel)) {
            String[] newRecords = xa.split(";");

            for (String record : newRecords) {
                String[] val = record.split(",");
                Cigar altCig = TextCigarCodec.decode(val[2]);
                int altPos = Integer.parseInt(val[1]);
                char altStrand = '+';
                if (0 > altPos) {
                    altPos = -altPos;
                    altStrand = '-';
                }
                processSAMRecordForLocation(samRecord, key, val[0], altPos,
                        altStrand, altCig, recursionLevel + 1, stats);
            }
        }

    }

    /**
     * Reads the sorted breaks, merges equal breaks and hands each complete
     * break to processOneBreak.
     */
    public void reconstructBreaksListFromSorted(PrintStream pw,
            ArrayList<SeqRef> library, File sortedBreaksFile, File outFile) throws IOException {
        // Needs the seq table initialised and the Kryo instance created. The collector output
        // opened here stays the target of processOneBreak until the finally block closes it.
        Object obj = null;
        Input input = null;

        try {

            output = new Output(new FileOutputStream(outFile));

            input = new Input(new FileInputStream(sortedBreaksFile));
            boolean recordsFinished = false;
            int numrecsdeser = 0;

            // the SequenceBreak objects that are currently open (potentially
            // merging partially completed)
            List<SequenceBreak> openRecords = new LinkedList<SequenceBreak>();
            // sl holds the previous break read. A break that is not equal to it means the sorted
            // stream has moved on from that location.
            SimpleLocation sl = null;

            while (!recordsFinished) {

                if (0 == (1 + numrecsdeser) % 1000000) {
                    System.out.print(" " + (1 + numrecsdeser) / 1000000
                            + "M recs deserialized from sorted file");
                    int sec1 = (int) (System.currentTimeMillis() - runStartTime) / 1000;
                    System.out.println("\t " + (sec1 / 60) + ":"
                            + (((sec1 % 60 < 10) ? "0" : "") + (sec1 % 60))
                            + " ");

                }

                try {

                    // the end of the file surfaces as an exception, which recordsFinished, set
                    // before the read, tells from a failure
                    recordsFinished = input.eof();
                    SequenceBreak sb = kryo.readObjectOrNull(input,
                            SequenceBreak.class);
                    if (sb != null) {
                        boolean isNew = true;

                        // An open break equal to sb and of the same type absorbs sb's records;
                        // otherwise sb opens a new entry. Breaks that are equal but of a different
                        // type stay separate.
                        for (SequenceBreak a : openRecords) {
                            if (a.equals(sb)) {

                                if (a.type != sb.type)
                                    continue;
                                isNew = false;
                                // we need to merge the contents of the
                                // SequenceBreaks
                                for (Map.Entry<String, ArrayList<LocatedSAMRecord>> e : sb.records
                                        .entrySet()) {
                                    String k = e.getKey();
                                    ArrayList<LocatedSAMRecord> l = e
                                            .getValue();
                                    for (LocatedSAMRecord lsr : l)
                                        a.storeFragment(lsr, k);
                                    // also keep track of max extent
                                    // and min qualDifference
                                    if (a.extent < sb.extent)
                                        a.extent = sb.extent;

                                    if (sb.maxNDups > a.maxNDups)
                                        a.maxNDups = sb.maxNDups;

                                    // A negative minQualDifference means none has been recorded
                                    // yet, so the first real value replaces it. After that the
                                    // smaller value is kept.
                                    if ((0 > a.minQualDifference)
                                            || (sb.minQualDifference < a.minQualDifference))
                                        a.minQualDifference = sb.minQualDifference;
                                }
                                break;
                            }
                        }
                        if (isNew)
                            openRecords.add(sb);
                    }

                    // End of input or a new location flushes the open breaks at the head of the
                    // list that equal the previous one. The input is sorted, so those breaks were
                    // opened first.
                    if ((null == sb)
                            || (((null != sl) && (!sl.equals(sb))))) {

                        while (sl.equals(openRecords.get(0))) {
                            processOneBreak(pw, library, openRecords.remove(0));
                        }

                    }

                    numrecsdeser++;
                    sl = sb;

                } catch (Exception e) {
                    // Only running out of input ends the reading loop here; any other failure
                    // is passed on.
                    if (!recordsFinished)
                        throw e;
                    // dump out objects not yet dumped
                    if (openRecords != null)
                        for (SequenceBreak x : openRecords)
                            processOneBreak(pw, library, x);

                    // By this point every open break has been handed to processOneBreak.
                    System.out.println("reached end of file "
                            + numrecsdeser
                            + " num records deserialized from sorted file");
                    recordsFinished = true;
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            // Closing output here completes the collector file, which processBAMFile later opens
            // through raf.
            try {

                if (input != null)
                    input.close();

                if (output != null)
                    output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * Serializes one break and adds each of its sequences to the library.
     * 
     * @param pw
     * @param library
     * @param sb
     */
    public void processOneBreak(PrintStream pw, ArrayList<SeqRef> library,
            SequenceBreak sb) {

        // Writes sb once to the collector output, then adds one SeqRef per break-sequence key, all
        // pointing at the same byte range, and indexes each one in the seq table.
        Set<String> mapset = sb.records.keySet();

        // output.total() counts the bytes written so far, so start and length bracket this object
        // in the collector file. loadSeqRef reads such a range back by offset and length.
        long start = output.total();
        kryo.writeObject(output, sb);
        int length = (int) (output.total() - start);

        for (String k : mapset) {
            int bestScore = -1;

            ArrayList<LocatedSAMRecord> l = sb.records.get(k);
            int idxBest = -1;
            // Picks, per key, the record index (idxBest) whose bases represent the break.
            switch (sb.type) {
            case DEL:
            case IN:
                for (int i = 0; i < l.size(); i++) {
                    LocatedSAMRecord lsr = l.get(i);
                    // For in-dels the score is the distance from the break to the nearer end of
                    // the record's reference span, so the record with the most central break wins.
                    // A record at 1000 with 100 reference bases and a break at 1030 scores min(30,
                    // 70) = 30. Ties keep the earlier record.
                    int score1 = sb.location - lsr.location;
                    int score2 = lsr.location + lsr.cigar.getReferenceLength()
                            - sb.location;
                    if (score2 < score1)
                        score1 = score2;
                    if (score1 > bestScore) {
                        bestScore = score1;
                        idxBest = i;
                    }
                }
                break;
            case CPLX:
                break;
            default:
                for (int i = 0; i < l.size(); i++) {
                    LocatedSAMRecord lsr = l.get(i);
                    // we want a high extent relative to reference length, the
                    // closest to 1 times read length, the better
                    int extent = lsr.extent;
                    int refLen = lsr.cigar.getReferenceLength();
                    // The score peaks when extent equals the reference length. With 100 reference
                    // bases, extents 80 and 120 both score 80, 100 scores 100, and 200 or more
                    // scores 0. The first record is always taken, and later ones only with a
                    // strictly higher score.
                    int score = ((extent < refLen) ? extent : (extent < 2
                            * refLen) ? 2 * refLen - extent : 0);
                    if ((-1 == idxBest) || (score > bestScore)) {
                        bestScore = score;
                        idxBest = i;
                    }
                }
                break;
            }

            // The bases come out reverse-complemented when the stored strand differs from the
            // record's own flag; see getLocatedBases.
            byte[] bases = getLocatedBases(l, idxBest);

            if (null != pw) {
                dbgPrintBreakDetails(pw, sb, k, idxBest, bases);
            }

            SeqRef x = new SeqRef(k, bases, start, length, idxBest);
            library.add(x);
            addToSeqTable(library, library.size() - 1);
        }

    }

    /**
     * Merges the keys of the break whose levenshtein distance is below
     * maxDistanceBetweenKeys into the key with the most records.
     */
    @SuppressWarnings("unchecked")
    SeqRef mergeCloseSeqBreak(SeqRef seqRef) {
        // Works on the break already loaded in seqRef.ref and changes its records map in place.
        // The q.ref that findCrossReferences passes on therefore sees the merge too.
        SequenceBreak sb = seqRef.ref;
        String seqBrk = seqRef.seqBrk;
        Set<String> keys = sb.records.keySet();
        LocatedSAMRecord best = seqRef.getBest();
        // Each key starts as a group of its own. When groups join below, their records end up in
        // the list of the surviving group's first key.
        ArrayList<String>[] groups = new ArrayList[keys.size()];
        int nGroups = 0;
        // totalRecords and maxRecords feed the size cutoff below. With 300 keys and 600 records
        // the average is 2 and the bar is 5 * 2 = 10. A largest key with 8 records then returns
        // seqRef unchanged, while one with 12 goes on to merging.
        int totalRecords = 0;
        int maxRecords = 0;
        for (String k : keys) {
            groups[nGroups] = new ArrayList<String>();
            groups[nGroups++].add(k);
            int size = sb.records.get(k).size();
            if (size > maxRecords)
                maxRecords = size;
            totalRecords += size;
        }
        // too many keys without a dominant one: not worth merging
        if (keys.size() > MERGE_SEQBREAK_HEURISTIC_SIZE
                && maxRecords < (int) (0.5 + 5.0 * totalRecords / keys.size()))
            return seqRef;

        // Groups are compared pairwise. Two groups join when any key of one lies within the
        // distance limit of any key of the other.
        for (int i = 0; i < groups.length; i++) {
            if (null == groups[i])
                continue;
            for (int j = i + 1; j < groups.length; j++) {
                if (null == groups[j] || null == groups[i])
                    continue;
                // 2^30 stands for no distance found yet.
                int minDistance = 1073741824;
                for (String k1 : groups[i]) {
                    for (String k2 : groups[j]) {
                        int distance = GenomicSequenceUtils.levenshteinDistance(k1, k2);
                        if (distance < minDistance)
                            minDistance = distance;
                    }
                }
                // The test is strictly below maxDistanceBetweenKeys, so with the default of 2 only
                // keys at distance 0 or 1 merge.
                if (minDistance < maxDistanceBetweenKeys) {
                    int keep = i;
                    int drop = j;
                    ArrayList<LocatedSAMRecord> keepList = sb.records.get(groups[i].get(0));
                    ArrayList<LocatedSAMRecord> dropList = sb.records.get(groups[j].get(0));
                    // The group whose first key holds more records survives; on a tie, group i is
                    // kept.
                    if (keepList.size() < dropList.size()) {
                        keep = j;
                        drop = i;
                        ArrayList<LocatedSAMRecord> swap = keepList;
                        keepList = dropList;
                        dropList = swap;
                    }
                    for (LocatedSAMRecord lsr : dropList)
                        keepList.add(lsr);
                    for (String k : groups[drop])
                        groups[keep].add(k);
                    // Only the dropped group's first key still has a list in records, because its
                    // other keys lost theirs when they joined it.
                    sb.records.remove(groups[drop].get(0));
                    groups[drop] = null;
                }
            }
        }

        // The result is keyed by the first key of whichever group now contains the original break
        // sequence.
        String newKey = seqBrk;
        for (ArrayList<String> group : groups) {
            if (null == group)
                continue;
            for (String k : group) {
                if (seqBrk.equals(k))
                    newKey = group.get(0);
            }
        }
        ArrayList<LocatedSAMRecord> l = sb.records.get(newKey);
        int iBest = seqRef.iBest;
        // The best record is found again by identity in the merged list. If it is not there, the
        // old iBest is kept.
        for (int i = 0; i < l.size(); i++) {
            if (best == l.get(i)) {
                iBest = i;
                break;
            }
        }
        // The merged SeqRef is built around the already loaded break and copies counter, index and
        // direct from seqRef.
        SeqRef merged = new SeqRef(newKey, seqRef.full, -1L, 0, iBest);
        merged.ref = sb;
        merged.counter = seqRef.counter;
        merged.index = seqRef.index;
        merged.direct = seqRef.direct;
        return merged;
    }

    /**
     * @param l
     * @param idxBest
     * @return
     */
    private byte[] getLocatedBases(ArrayList<LocatedSAMRecord> l, int idxBest) {
        // located bases will be reverse complement if there is
        // a strand flag conflict
        int dbstrand = l.get(idxBest).getRecordNegativeStrandFlag() ? '-'
                : '+';
        // dbstrand is the read's strand according to its flags. When it differs from the strand
        // stored in the record, the bases are reverse-complemented.
        byte[] bases = l.get(idxBest).bases;
        if (dbstrand != l.get(idxBest).strand) {
            bases = GenomicSequenceUtils.reverseComplement(bases);
        }
        return bases;
    }

    /**
     * Orders packed table entries by the suffixes they point to, byte by byte, with a suffix that
     * is a prefix of another sorting first ("ACG" before "ACGT"). The comparator in findInSeqTable
     * must follow the same rule.
     */
    public class SeqTableEntryComparator implements LongComparator {
        final ArrayList<SeqRef> library;

        SeqTableEntryComparator(ArrayList<SeqRef> lib) {
            library = lib;
        }

        @Override
        public int compare(Long l1, Long l2) {
            return compare(l1.longValue(), l2.longValue());
        }

        @Override
        public int compare(long q1, long q2) {
            SeqRef ref1 = library.get((int) (q1 >>> 32));
            int offo1 = (int) (q1 & 0x00000000FFFFFFFFL);
            SeqRef ref2 = library.get((int) (q2 >>> 32));
            int offo2 = (int) (q2 & 0x00000000FFFFFFFFL);
            byte[] o1 = ref1.full;
            byte[] o2 = ref2.full;
            int ret = 0;

            // we compare each char till one is bigger than the other, if same
            // we compare the next one and so on
            while (offo1 < o1.length && offo2 < o2.length) {
                ret = (o1[offo1] - o2[offo2]);
                if (ret != 0)
                    break;
                offo1++;
                offo2++;
            }
            // if they have been equal so far, then return a result based on the
            // longest one
            if (ret == 0) {
                if (offo1 == o1.length) {
                    if (offo2 == o2.length)
                        ret = 0;
                    else
                        ret = -1;
                }
                else
                    ret = 1;
            }
            return ret;
        }
    }

    /**
     * Writes one tab-separated line for a break key. The fields are location, record count and
     * minimum quality difference, then type:extent|primary reads,distinct reads|spread of index.
     * These are followed by the BED region name or NOT_COVERED, the best record's read name (from
     * character 30 when it is longer than 50), strand, key and bases. An empty BED name means no
     * BED file was read.
     */
    public void dbgPrintBreakDetails(PrintStream pw, SequenceBreak sb,
            String key, int idxBest, byte[] bases) {
        LocatedSAMRecord lsr = sb.records.get(key).get(idxBest);
        int nRecords = 0;
        int sumIndices = 0;
        int sumISquares = 0;
        Set<String> seqDupID = new HashSet<String>();
        int nPrimaryRecords = 0;
        ArrayList<LocatedSAMRecord> keyRecords = sb.records.get(key);
        for (LocatedSAMRecord iter : keyRecords) {
            // Each read name counts once, so a read present under several alignments adds its
            // index only once.
            if (seqDupID.add(iter.readName)) {
                if (iter.isPrimaryRecord)
                    nPrimaryRecords++;
                sumIndices += iter.index;
                sumISquares += (iter.index * iter.index);
            }
        }
        nRecords = seqDupID.size();
        // Integer standard deviation of the index. Indices 10, 12 and 14 give sums 36 and 440;
        // then 440 - 36 * 36 / 3 = 8, 8 / 3 = 2, and sqrt(2) + 0.5 truncates to 1.
        int stdDevStartIndex = (int) (0.5 + Math.sqrt((sumISquares - (sumIndices
                * sumIndices / nRecords)) / (nRecords)));
        String bedID = isCovered(sb.chromosome, sb.location);
        if (null == bedID)
            bedID = "NOT_COVERED";

        pw.println(sb.chromosome + ":" + sb.location
                + "\t"
                + sb.records.get(key).size()
                + "\t"
                + sb.minQualDifference
                + "\t"
                + sb.type
                + ":"
                + sb.extent
                + "|"
                + nPrimaryRecords
                + ","
                + seqDupID.size()
                + "|"
                + (stdDevStartIndex)
                + "\t"
                + bedID
                + "\t"
                + (lsr.readName.substring((lsr.readName.length() > 50) ? 30 : 0))
                + "\t" + lsr.strand + "\t" + key + "\t" + new String(bases));
    }

    /**
     * Reads ref.length bytes at ref.offsetInFile from raf, the collector file opened in
     * processBAMFile, and deserialises them into ref.ref with the shared Kryo instance. Callers
     * set ref.ref back to null once they are done with it.
     */
    void loadSeqRef(SeqRef ref) {
        byte[] container = new byte[ref.length];
        try {
            raf.seek(ref.offsetInFile);
            int nRead = raf.read(container);
            if (nRead != container.length)
                throw new IOException("File ended before end of object.");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Input collectorIn = new Input(container);
        ref.ref = kryo.readObject(collectorIn, SequenceBreak.class);
    }

    /**
     * Opened read-only on the collector file by processBAMFile after the reconstruction phase has
     * closed it, and closed at the end of processBAMFile.
     */
    private RandomAccessFile raf = null;

    @SuppressWarnings("unused")
    public ArrayList<VCFLine> findCrossReferences(String spoolSAMFilename,
            SAMFileHeader samHdr, SamReader samReader, ArrayList<SeqRef> library) {
        // With requireBreakPoint false, the breakPoint check below always passes.
        boolean requireBreakPoint = false;
        if (null != getAlignerCommandLine()) {
            System.err
                    .println("Extra hg19 alignment not supported in this version, for ultimate precision use hg38.");
        }

        // With both flags false, the spool file is written as a BAM with the presorted flag off,
        // no index and compression level 0. sortBAM produces the sorted, indexed copy at the end.
        boolean isWriteBAM = false;
        boolean sortInMem = false;
        SAMFileWriterFactory fact = new SAMFileWriterFactory()
                .setCreateIndex(isWriteBAM && !sortInMem);
        SAMFileHeader modHdr = createAdditionalBamOutputHdr(samHdr, isWriteBAM,
                sortInMem);
        SAMFileWriter samWriter = sortInMem ? fact.makeSAMWriter(modHdr,
                isWriteBAM, new File(spoolSAMFilename)) : fact.makeBAMWriter(
                modHdr, isWriteBAM, new File(spoolSAMFilename), 0);
        int count = 0;

        int altMapEvidenceTotal = 0;
        Map<String, VCFLine> idmap = new HashMap<String, VCFLine>();

        // Each library entry is visited once as the query q. Its break is loaded, filtered and
        // matched, then released again before the next entry.
        for (SeqRef q : library) {
            if (isDbgOn()) {
                count++;
                if (0 == (count % 10000)) {
                    System.out.print("x");
                }
            }
            // With debugging on, every millionth entry prints progress and the number of entries
            // whose break is still loaded.
            if (isDbgOn() && (0 == (count % 1000000))) {
                int stillToDo = 0;
                for (SeqRef r : library) {
                    if (null != r.ref)
                        stillToDo++;
                }
                System.out.print(" " + (count / 1000000) + "M SeqRefs, "
                        + altMapEvidenceTotal + " matched. " + stillToDo);
                int sec1 = (int) (System.currentTimeMillis() - runStartTime) / 1000;
                System.out.println("\t " + (sec1 / 60) + ":"
                        + (((sec1 % 60 < 10) ? "0" : "") + (sec1 % 60)) + " ");

            }
            // Entries with a positive counter are skipped without being loaded.
            if (0 < q.counter) {
                // this SequenceBreak is not available anymore
                q.ref = null;
                continue;
            }
            // The default nMinDuplicates of -1 never exceeds a positive maxNDups, so the duplicate
            // filter is then off. A break with no duplicate counts (maxNDups 0 or -1) is never
            // filtered.
            loadSeqRef(q);
            // *** check count of duplicates
            if ((0 < q.ref.maxNDups) && (getnMinDuplicates() > q.ref.maxNDups)) {
                // this SequenceBreak is not available anymore
                q.ref = null;
                continue;
            }

            // *** check size against highThreshold
            if (getHighThreshold() <= q.ref.records.get(q.seqBrk).size()) {

                if (!requireBreakPoint || (0 <= q.getBest().breakPoint)) {

                    // findMatches runs before the merge, on the raw break-sequence key.
                    // mergeCloseSeqBreak then changes q.ref's records in place, and the distinct
                    // read names under the merged key must still reach highThreshold.
                    Set<SeqRef> matching = findMatches(library, q, null);
                    SeqRef mSeqRef = mergeCloseSeqBreak(q);
                    if (countRecordNames(mSeqRef.seqBrk, q.ref) < getHighThreshold()) {
                        // this does not meet our criteria
                        q.ref = null;
                        continue;
                    }

                    // Partners are merged the same way, and modMatching keeps them in the order
                    // findMatches found them.
                    Set<SeqRef> modMatching = new LinkedHashSet<SeqRef>();
                    if (null != matching) {
                        int lastSeekdistance = -1;
                        for (SeqRef ref : matching) {
                            if (q == ref)
                                continue;

                            lastSeekdistance = -1;
                            SeqRef mRef = mergeCloseSeqBreak(ref);
                            modMatching.add(mRef);
                            String breakSeq = mRef.seqBrk;
                            ArrayList<LocatedSAMRecord> eviRecs = mRef.ref.records
                                    .get(breakSeq);
                            // spread of the break index among the records
                            // (the result is not used)
                            for (LocatedSAMRecord lsr : eviRecs) {
                                if (lastSeekdistance < 0) {
                                    lastSeekdistance = lsr.index;
                                } else {
                                    if (lastSeekdistance != lsr.index) {
                                        lastSeekdistance = Math
                                                .abs(lastSeekdistance
                                                        - lsr.index);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (null != matching) {
                        // codeID numbers the partners from 1, while the query itself gets id
                        // entryId_0. entryId is "M" plus a three-digit count of earlier matched
                        // entries, such as "M007".
                        int codeID = 1;
                        String entryId = "M"
                                + String.format("%03d", altMapEvidenceTotal);

                        q.counter++;
                        // counter used to name the secondary alignments
                        int nSecondary = 0;
                        // Only soft-clip partners (LS or RS) are reported, and partners that share
                        // q's break are skipped.
                        for (SeqRef ref : modMatching) {
                            if (q.ref == ref.ref)
                                continue;
                            if ((ref.ref.type == SimpleLocation.Type.LS)
                                    || (ref.ref.type == SimpleLocation.Type.RS)) {
                                // The inner call runs first. It writes q's records tagged
                                // entryId_0, with the partner (entryId_codeID) as mate. The outer
                                // call then writes the partner's records tagged entryId_codeID,
                                // with entryId_0 as mate. The running nSecondary count is threaded
                                // through both calls.
                                nSecondary = reportOnMatch(samReader,
                                        idmap, samWriter, modHdr, mSeqRef,
                                        codeID, ref, 0, entryId,
                                        reportOnMatch(samReader, idmap,
                                                samWriter, modHdr, ref, 0,
                                                mSeqRef, codeID, entryId,
                                                nSecondary));
                                codeID++;
                            }

                        }

                        // matching includes q itself, so a query with two partners adds 3.
                        altMapEvidenceTotal += matching.size();
                        for (SeqRef ref : matching) {
                            // release the loaded breaks
                            ref.ref = null;
                        }
                    }

                    q.ref = null;
                } else {
                    // this SequenceBreak is not available anymore
                    q.ref = null;
                }
            } else {
                // this SequenceBreak is not available anymore
                q.ref = null;
            }
        }

        if (isDbgOn()) {
            System.out.println(" " + count + " SeqRefs, "
                    + altMapEvidenceTotal + " matched.");
        }

        if (null != samWriter) {

            samWriter.close();
        }

        // The sorted name replaces the last four characters, so "out.bam" becomes
        // "out_sorted.bam".
        String sortedSpoolSAMFileName = spoolSAMFilename.substring(0,
                spoolSAMFilename.length() - 4)
                + "_sorted.bam";
        sortBAM(spoolSAMFilename, sortedSpoolSAMFileName);
        return new ArrayList<VCFLine>(idmap.values());
    }

    /**
     * Counts distinct read names under breakSeq, so several alignments of one read count once.
     */
    public int countRecordNames(String breakSeq, SequenceBreak sb) {
        Set<String> names = new HashSet<String>();
        for (LocatedSAMRecord lsr : sb.records.get(breakSeq)) {
            names.add(lsr.readName);
        }
        return names.size();
    }

    /**
     * Writes the records of q to the visualization BAM and adds (or combines)
     * the VCF line of the match between q and agst.
     * 
     * @return the updated count of secondary alignments
     */
    public int reportOnMatch(SamReader samReader, Map<String, VCFLine> idmap,
            SAMFileWriter samWriter, SAMFileHeader modHdr, SeqRef agst,
            int codeID, SeqRef q, int agstCodeID, String entryId,
            int nSecondary) {
        // The junction describes how q's sequence joins agst's: a direction letter, the base at
        // q's break, and the glue bases between the two breaks.
        Junction junction = findGlueSequence(q, agst);
        if (null != junction) {
            int depth = readDepthAtLocation(samReader, q.ref);
            // CPLX evidence from read pairs is looked up in longBreaksMap, which
            // recordBreaksFromBAM filled. The lookup uses q's location binned by roundOffLocation
            // and the key "", as recordBreak files it.
            SequenceBreak cxref = longBreaksMap.get(new SimpleLocation(
                    q.ref.chromosome, roundOffLocation(q.ref.location),
                    q.ref.strand, 0, SimpleLocation.Type.CPLX));
            ArrayList<LocatedSAMRecord> evRecs = null != cxref ? cxref.records
                    .get("") : null;
            int nPairedDetectedBreaks = (null != evRecs) ? evRecs.size() : 0;

            List<String> readNames = new ArrayList<String>();
            // Every record under q's key is copied into the visualization BAM, tagged
            // entryId_codeID. Secondary alignments get a running suffix so read names stay
            // distinct, and their copies carry mapping quality 1.
            for (LocatedSAMRecord l : q.ref.records.get(q.seqBrk)) {
                String suffix = "";
                if (!l.isPrimaryAlignment()) {
                    // secondary alignments get a unique suffix
                    suffix = suffix + "_" + nSecondary++;
                }
                samWriter.addAlignment(createAdditionalSAMRecordForVisualization(
                        modHdr, l, suffix, entryId + "_" + codeID));
                readNames.add(l.readName);
            }

            // Without a reader the quality stays 0, and the line is marked FAIL below.
            double qual = 0.0;
            if (null != samReader) {
                ScoreTLVariants scorer = new ScoreTLVariants(samReader);
                scorer.setBreakPtReadNames(readNames);
                qual = scorer.scoreLocation(q.ref.chromosome, q.ref.location);
            }

            // reuse the id already given to a location
            String qId = entryId + "_" + codeID;
            // The first id given to a position sticks. If chr1:5000 was already M003_0, this match
            // reuses that id instead of its own, so lines for one position share an id and are
            // combined in idmap.
            String qPos = q.ref.chromosome + ":" + q.ref.location;
            if (pos2id.containsKey(qPos)) {
                qId = pos2id.get(qPos);
            } else {
                pos2id.put(qPos, qId);
            }
            String agstId = entryId + "_" + agstCodeID;
            String agstPos = agst.ref.chromosome + ":" + agst.ref.location;
            if (pos2id.containsKey(agstPos)) {
                agstId = pos2id.get(agstPos);
            } else {
                pos2id.put(agstPos, agstId);
            }

            VCFLine qsvpLine = new VCFLine(qId, agstId, q.ref, q.seqBrk,
                    depth, nPairedDetectedBreaks, agst.ref, junction.direction,
                    junction.mySide, junction.glue, qual);
            qsvpLine.qual = qual;
            qsvpLine.filter = qsvpLine.qual == 0.0 ? "FAIL" : "PASS";

            // A second line under the same id is folded into the first one with combineMate
            // instead of being stored.
            if (idmap.containsKey(qId)) {
                idmap.get(qId).svc.combineMate(qsvpLine.svc);
            } else {
                idmap.put(qId, qsvpLine);
            }
        }
        return nSecondary;
    }

    /**
     * Copies a BAM into a coordinate-sorted, indexed file. The header's sort order is set to
     * coordinate and the writer is not told the input is presorted, so htsjdk sorts the records,
     * holding up to 50000 in memory at a time. An IOException is only printed.
     */
    public static boolean sortBAM(String bamInFileName, String bamOutFileName) {
        try {
            SamReader samReader = SamReaderFactory.makeDefault()
                    .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                    .validationStringency(ValidationStringency.LENIENT)
                    .open(new File(bamInFileName));
            SAMFileHeader fileHeader = samReader.getFileHeader();
            fileHeader.setSortOrder(SAMFileHeader.SortOrder.coordinate);

            SAMFileWriterFactory fact = new SAMFileWriterFactory();
            int nRamRecords = 50000;
            fact.setMaxRecordsInRam(nRamRecords);
            fact.setCreateIndex(true);

            SAMFileWriter destSamWriter = fact.makeSAMOrBAMWriter(
                    fileHeader, false, new File(bamOutFileName));

            SAMRecordIterator sequenceReader = samReader.iterator();
            while (sequenceReader.hasNext()) {
                SAMRecord samRecord = sequenceReader.next();
                destSamWriter.addAlignment(samRecord);
            }
            samReader.close();
            destSamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public SAMRecord createAdditionalSAMRecordForVisualization(
            SAMFileHeader modHdr, LocatedSAMRecord l, String suffix,
            String entryId) {
        // Builds a new record from the stored fields only: name plus suffix, reference, start,
        // CIGAR, and a reverse-strand flag when strand is '-'. No pairing flags are set.
        SAMRecord nSamRecord = new SAMRecord(modHdr);
        nSamRecord.setReadName(l.readName + suffix);

        nSamRecord.setReferenceName(l.chromosome);
        nSamRecord.setAlignmentStart(l.location);
        nSamRecord.setCigar(l.cigar);
        nSamRecord.setFlags(l.strand == '-' ? SAMFlag.READ_REVERSE_STRAND.intValue() : 0);
        // When the new strand flag differs from the original record's, the bases are
        // reverse-complemented and the qualities reversed, so the read follows the orientation of
        // its flag.
        if (nSamRecord.getReadNegativeStrandFlag() == l.getRecordNegativeStrandFlag()) {
            nSamRecord.setReadBases(l.bases);
            nSamRecord.setBaseQualities(l.quals);
        } else {
            nSamRecord.setReadString(GenomicSequenceUtils
                    .reverseComplement(new String(l.bases)));
            nSamRecord.setBaseQualities(GenomicSequenceUtils
                    .reverseBytes(l.quals));
        }
        // Copies made with a suffix, the secondary alignments, get mapping quality 1. The "bk" tag
        // carries the entry id.
        nSamRecord.setMappingQuality(suffix.equals("") ? l.mapq : 1);
        nSamRecord.setAttribute("bk", entryId);
        return nSamRecord;
    }

    public SAMFileHeader createAdditionalBamOutputHdr(SAMFileHeader inHdr,
            boolean isWriteBAM, boolean sortInMem) {
        // The new header takes the input's dictionary, read groups and program records, so the
        // records written under it name the same references.
        SAMFileHeader modHdr = new SAMFileHeader();
        if (isWriteBAM) {
            modHdr.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }
        modHdr.setSequenceDictionary(inHdr.getSequenceDictionary());
        modHdr.setReadGroups(inHdr.getReadGroups());
        for (SAMProgramRecord pr : inHdr.getProgramRecords()) {
            modHdr.addProgramRecord(pr);
        }
        // htsjdk rejects a program record whose id already exists, for instance when the input was
        // itself written by this code. The header then keeps the existing record.
        try {
            modHdr.addProgramRecord(new SAMProgramRecord("inspector"));
        } catch (IllegalArgumentException e) {
        }

        return modHdr;
    }

    public void printVCF(PrintStream vcfWr, ArrayList<VCFLine> vcf) {
        VCFLine.printHdr(vcfWr);
        // Sorting places equal lines next to each other, so comparing each line with the previous
        // one drops repeats. previous starts as null, which equals no line.
        Collections.sort(vcf);
        VCFLine previous = null;
        for (VCFLine l : vcf) {
            if (l.equals(previous))
                // skip duplicates
                continue;
            l.print(vcfWr);
            previous = l;
        }
    }

    /**
     * Finds the sequence joining the break of q to the break of agst.
     */
    public Junction findGlueSequence(SeqRef q,
            SeqRef agst) {
        // For DEL, IN and RS breaks of q, the direction and glue slice below depend on whether bp2
        // lies after bp1. LS and other types use the opposite mapping.
        boolean joinIsToOther;
        switch (q.ref.type) {
        case DEL:
        case IN:
        case RS:
            joinIsToOther = true;
            break;
        default:
            joinIsToOther = false;
            break;
        }
        try {

            String agstSeq = null;
            // lets look for both in breaksequence
            String seqx = new String(q.full);
            String seqy = new String(agst.full);
            int bp1 = q.getBest().index;
            int bp2 = seqx.indexOf(agst.seqBrk);
            if (0 > bp2) {
                agstSeq = GenomicSequenceUtils.reverseComplement(agst.seqBrk);
                bp2 = seqx.indexOf(agstSeq);
            }
            if (0 <= bp2) {
                bp2 = bp2 + (agst.getBest().index - agst.getBest().start);
            } else {
                // Otherwise a partial overlap found by checkSequenceMatch is accepted, first with
                // the key as is and then reverse-complemented. agstSeq is already set here because
                // the direct search failed.
                bp2 = checkSequenceMatch(agst, agst.seqBrk, seqx);
                if (0 > bp2) {
                    bp2 = checkSequenceMatch(agst, agstSeq, seqx);
                }
            }
            if (0 <= bp2) {
                if (joinIsToOther) {
                    // Example with joinIsToOther: bp1 40 and bp2 45 give 'I' with glue
                    // seqx[41..44], while bp2 35 gives 'O' with seqx[34..39].
                    if (bp2 > bp1) {
                        return new Junction('I', seqx.charAt(bp1),
                                seqx.substring(bp1 + 1, bp2));
                    }
                    return new Junction('O', seqx.charAt(bp1),
                            seqx.substring(bp2 - 1, bp1));
                }
                // For LS and other types: bp1 40 with bp2 50 gives 'O' with seqx[41..50], while
                // bp2 30 gives 'I' with seqx[31..39].
                if (bp2 >= bp1)
                    return new Junction('O', seqx.charAt(bp1),
                            seqx.substring(bp1 + 1, bp2 + 1));
                return new Junction('I', seqx.charAt(bp1),
                        seqx.substring(bp2 + 1, bp1));
            }

            // the break of agst is not inside the sequence of q
            if ((agst.index < 0) && (q.index >= 0)) {
                // agst.index is set by isMatching and may be negative. If only q's index is set,
                // the roles swap so that the glue is taken from the entry whose index is known.
                SeqRef swap = q;
                q = agst;
                agst = swap;
                seqy = new String(agst.full);
            }
            switch (q.ref.type) {
            case DEL:
            case IN:
            case RS:
                joinIsToOther = true;
                break;
            default:
                joinIsToOther = false;
                break;
            }

            // The glue now comes from agst's full sequence, between its best-record index and
            // agst.index. It is reverse-complemented when agst matched through the reverse
            // complement.
            if (joinIsToOther) {
                if (agst.index > agst.getBest().index) {
                    String gs = seqy.substring(
                            agst.getBest().index + 1, agst.index);

                    return new Junction('I', seqx.charAt(bp1),
                            agst.direct ? gs
                                    : GenomicSequenceUtils
                                            .reverseComplement(gs));
                }
                int endpoint = agst.getBest().index;

                // The end is clamped to the sequence length before slicing.
                if (endpoint > seqy.length()) {
                    endpoint = seqy.length();
                }
                String gs = seqy.substring(agst.index - 1,
                        endpoint);

                return new Junction('O', seqx.charAt(bp1),
                        agst.direct ? gs
                                : GenomicSequenceUtils
                                        .reverseComplement(gs));
            }
            if (agst.index >= agst.getBest().index) {
                String gs = seqy.substring(agst.getBest().index + 1,
                        agst.index + 1);

                return new Junction('O', seqx.charAt(bp1),
                        agst.direct ? gs
                                : GenomicSequenceUtils
                                        .reverseComplement(gs));
            }
            int endpoint = agst.getBest().index;

            if (endpoint > seqy.length()) {
                endpoint = seqy.length();
            }
            String gs = seqy.substring(agst.index + 1, endpoint);

            return new Junction('I', seqx.charAt(bp1),
                    agst.direct ? gs
                            : GenomicSequenceUtils
                                    .reverseComplement(gs));
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            // putting N in there will write out a valid vcf
            return new Junction('I', 'N', "N");
        }
    }

    public Set<SeqRef> verifyMatch(SeqRef q, String key, String seqA,
            String seqa, String sequ, SeqRef ref, Set<SeqRef> matching) {
        // Loads ref from the collector file and applies the duplicate and lowThreshold filters:
        // both the records under the key and the distinct read names must reach lowThreshold (2 by
        // default). ref is added when isMatching accepts it. A new set starts with q, and
        // LinkedHashSet keeps q first. Rejected entries are released.
        if (q == ref)
            return matching;
        loadSeqRef(ref);
        if (0 < ref.ref.maxNDups)
            if (getnMinDuplicates() > ref.ref.maxNDups) {
                // this SequenceBreak is not available anymore
                ref.ref = null;
                return matching;
            }

        if (getLowThreshold() <= ref.ref.records.get(ref.seqBrk).size()) {
            int nDupsConsidered = countRecordNames(ref.seqBrk, ref.ref);

            if (getLowThreshold() <= nDupsConsidered) {
                // A negative best-record index on q releases ref, not q, and adds no match.
                if (0 <= q.getBest().index) {
                    if (isMatching(q, key, seqA, seqa, sequ, ref)) {
                        if (null == matching) {
                            matching = new LinkedHashSet<SeqRef>();
                            matching.add(q);
                        }
                        matching.add(ref);
                    }
                } else {
                    // this SequenceBreak is not available anymore
                    ref.ref = null;
                }
            } else {
                // this SequenceBreak is not available anymore
                ref.ref = null;
            }
        } else {
            // this SequenceBreak is not available anymore
            ref.ref = null;
        }

        // More than maxSetSize (12 by default) members returns null, discarding the set built so
        // far and releasing the breaks loaded for it.
        if ((null != matching && (maxSetSize < matching.size()))) {
            // these SequenceBreaks are not available anymore
            for (SeqRef r : matching)
                if (q != r)
                    r.ref = null;
            return null;
        }
        return matching;
    }

    public Set<SeqRef> findMatches(ArrayList<SeqRef> library, SeqRef q,
            Set<SeqRef> matching) {

        // With a BED file loaded, breaks outside its padded regions get no partners. Without one,
        // isCovered returns "" and every location passes.
        if (null == isCovered(q.ref.chromosome, q.ref.location))
            return null;

        // seqU is the break-sequence key, seqA the full sequence, and seqa and sequ their reverse
        // complements. Partners are looked up by the key and then by its reverse complement.
        String seqU = q.seqBrk;

        String seqA = new String(q.full);
        String seqa = GenomicSequenceUtils.reverseComplement(seqU);
        String sequ = GenomicSequenceUtils.reverseComplement(seqA);

        // find the candidates sharing the breaking sequence
        ArrayList<SequenceWithOffset> matchingList = findInSeqTable(library,
                seqU);

        // More than 250 candidate suffixes sharing the key gives the query no partners at all.
        if (matchingList.size() > MAX_NUMBER_OF_MATCHES)
            return null;

        // for each match, verify the alignment
        if (null != matchingList)
            for (SequenceWithOffset uref : matchingList) {
                SeqRef ref = uref.ref;
                if (q == ref) {
                    continue;
                }
                boolean wasMatching = null != matching;
                matching = verifyMatch(q, seqU, seqA, seqa, sequ, ref, matching);
                // a set grown past maxSetSize comes back null: q gets no matches at all
                if (wasMatching && null == matching)
                    return null;

            }

        matchingList = findInSeqTable(library, seqa);

        // let's do it again for the reverse complement
        if (matchingList.size() > MAX_NUMBER_OF_MATCHES) {
            // Giving up here releases every partner already loaded, except q.
            if (null != matching) {
                for (SeqRef ref : matching) {
                    if (q == ref)
                        continue;
                    // this SequenceBreak is not available anymore
                    ref.ref = null;
                }
            }
            return null;
        }

        if (null != matchingList) {
            for (SequenceWithOffset uref : matchingList) {
                SeqRef ref = uref.ref;
                if (q == ref) {
                    continue;
                }
                boolean wasMatching = null != matching;
                matching = verifyMatch(q, seqU, seqA, seqa, sequ, ref, matching);
                // a set grown past maxSetSize comes back null: q gets no matches at all
                if (wasMatching && null == matching)
                    return null;
            }
        }

        // An empty set is reported as null, the same as no match.
        if (null != matching && 0 == matching.size()) {
            matching = null;
        }

        return matching;

    }

    public boolean isMatching(SeqRef q, String key, String seqA, String seqa,
            String sequ, SeqRef ref) {
        // Sets ref.index to where q's break falls in ref's full sequence, and ref.direct to
        // whether the key or its reverse complement matched; findGlueSequence reads both later.
        // The pair is then checked for orientation, sequence agreement and distance.
        String subject = new String(ref.full);
        ref.index = checkSequenceMatch(q, key, subject);
        if (0 > ref.index) {
            // Let's try the reverse complement:
            ref.index = checkSequenceMatch(q, seqa, subject);
            ref.direct = false;
        } else {
            ref.direct = true;
        }

        if (0 > ref.index)
            return false;

        LocatedSAMRecord lsrq = q.getBest();
        LocatedSAMRecord lsrref = ref.getBest();

        // verify if the orientation expected
        if (!verifyPairOfRecordDirections(ref, lsrq, lsrref))
            return false;

        // The best records are tried first. Failing that, any pair of records under the two keys
        // may match, and the search stops at the first pair that does.
        boolean breaksMatch = verifyPairOfRecordMatch(seqA, sequ, ref, lsrq, lsrref);
        if (!breaksMatch) {
            // consider the other records of both breaks
            for (LocatedSAMRecord lsrs : q.ref.records.get(q.seqBrk)) {
                for (LocatedSAMRecord lsrs2 : ref.ref.records.get(ref.seqBrk)) {

                    breaksMatch = (LocatedSAMRecord
                            .verifyPairOfRecordsMatch(lsrs, lsrs2));
                    if (breaksMatch)
                        break;
                }
                if (breaksMatch)
                    break;
            }
        }
        if (!breaksMatch)
            return false;

        // reject breaks on the same chromosome that are closer than the read
        int deltaLoc = -1;
        // Applies only to two non-in-del breaks on the same chromosome. An LS query or RS partner
        // is rejected when the other break lies within that read's length and reference span.
        // Example: LS at 1000 with a 100-base read spanning 100 reference bases, and a partner at
        // 1050.
        if ((SimpleLocation.Type.IN != q.ref.type)
                && (SimpleLocation.Type.DEL != q.ref.type)
                && (SimpleLocation.Type.IN != ref.ref.type)
                && (SimpleLocation.Type.DEL != ref.ref.type)
                && q.ref.chromosome.equals(ref.ref.chromosome)) {
            deltaLoc = Math.abs(ref.ref.location - q.ref.location);
            if ((SimpleLocation.Type.LS == q.ref.type)
                    && (deltaLoc < lsrq.bases.length)
                    && (lsrq.cigar.getReferenceLength() > deltaLoc)) {
                return false;
            }
            if ((SimpleLocation.Type.RS == ref.ref.type)
                    && (deltaLoc < lsrref.bases.length)
                    && (lsrref.cigar.getReferenceLength() > deltaLoc)) {
                return false;
            }
        }
        // Breaks on different chromosomes, or involving an in-del, pass with deltaLoc -1.
        // Same-chromosome breaks still need at least LocatedSAMRecord.minInDel bases between them.
        return (0 > deltaLoc) || (LocatedSAMRecord.minInDel <= deltaLoc);
    }

    private boolean verifyPairOfRecordDirections(SeqRef ref,
            LocatedSAMRecord lsrq, LocatedSAMRecord lsrref) {
        boolean directionsMatch;
        // A direct match needs one LS and one RS record. A match through the reverse complement
        // needs any pairing other than LS with RS, for example LS with LS.
        directionsMatch = ((lsrref.type == SimpleLocation.Type.RS) && (lsrq.type == SimpleLocation.Type.LS))
                || ((lsrref.type == SimpleLocation.Type.LS) && (lsrq.type == SimpleLocation.Type.RS));
        if (!ref.direct) {
            directionsMatch = !directionsMatch;
        }
        return directionsMatch;
    }

    /**
     * Extracts the overlapping parts of both sequences around the break and
     * tests their similarity
     * 
     * @param seqA
     * @param sequ
     * @param ref
     * @param lsrq
     * @param lsrref
     * @return
     */
    private boolean verifyPairOfRecordMatch(String seqA, String sequ,
            SeqRef ref, LocatedSAMRecord lsrq, LocatedSAMRecord lsrref) {
        int p2;
        String other2;
        // q's sequence is taken as is for a direct match. Otherwise it is reverse-complemented and
        // the break position mirrored (length - index), so p2 still marks q's break.
        if (ref.direct) {
            p2 = lsrq.index;
            other2 = seqA;
        } else {
            p2 = seqA.length() - lsrq.index;
            other2 = sequ;
        }

        String full = new String(ref.full);
        String sub2;
        // The two sequences are aligned at their breaks (p2 in q, ref.index in ref) and cut to
        // their overlap. With p2 30 and ref.index 50, ref is read from 20 and q from 0, and both
        // are shortened to the same length.
        if (p2 <= ref.index) {
            sub2 = full.substring(ref.index - p2);
            if (other2.length() < sub2.length()) {
                sub2 = sub2.substring(0, other2.length());
            }
            other2 = other2.substring(0, sub2.length());
        } else {
            other2 = other2.substring(p2 - ref.index);
            if (other2.length() > full.length()) {
                other2 = other2.substring(0, full.length());
            }
            sub2 = full.substring(0, other2.length());
        }
        // More than maxTestDistance (5) edits, or a repeat found in q's part, rejects the pair.
        if (maxTestDistance < GenomicSequenceUtils.levenshteinDistance(other2, sub2)) {
            return false;
        }

        if (GenomicSequenceUtils.checkForRepeats(other2.getBytes()))
            return false;

        return true;
    }

    /**
     * Returns where q's break falls in vsSeq2, or -1. offsetStart, the best record's index minus
     * its start, is the break's offset within agst. A full occurrence of agst at p2 gives p2 +
     * offsetStart.
     */
    public int checkSequenceMatch(SeqRef q, String agst, String vsSeq2) {
        int p2 = vsSeq2.indexOf(agst);
        int index = -1;
        LocatedSAMRecord lsr = q.getBest();
        final int offsetStart = lsr.index - lsr.start;

        if (0 <= p2) {
            index = p2 + offsetStart;
        } else {
            // look for a partial overlap at either end of vsSeq2
            p2 = 2 + (agst.length() / 2);
            // Otherwise vsSeq2 may begin or end inside agst, so its first 2 + len/2 characters are
            // searched for in agst. For a length of 40 that is 22 characters; if they are found at
            // 5, the break is at offsetStart - 5. Results below 2 are rejected.
            int st1 = agst.indexOf(vsSeq2.substring(0, p2));
            if (0 <= st1) {
                index = offsetStart - st1;
                if (2 > index)
                    index = -1;
            } else {
                // Next its last 22 characters are searched for. The break is then at offsetStart +
                // st2 - st1, rejected if it lands within 2 of vsSeq2's end.
                int st2 = vsSeq2.length() - p2;
                st1 = agst.indexOf(vsSeq2.substring(st2));
                if (0 <= st1) {
                    index = offsetStart + st2 - st1;
                    if (index > vsSeq2.length() - 2)
                        index = -1;
                }
            }
        }
        return index;
    }

    /**
     * Returns the read bases aligned to the flnk-long window starting (or
     * ending, for a negative flnk) at roi.
     */
    String getSequence(LocatedSAMRecord record, SimpleLocation roi, int flnk) {
        // The window is [roi, roi + flnk) for a positive flnk and [roi + flnk, roi) otherwise. roi
        // 1000 with flnk 10 gives 1000 to 1009; with -10 it gives 990 to 999.
        StringBuffer sub = new StringBuffer();

        int f_start = (flnk > 0) ? roi.location : (roi.location + flnk);
        int f_stop = (flnk > 0) ? (roi.location + flnk) : roi.location;

        byte[] seqp = record.bases;
        Cigar cigar = record.cigar;

        int p0 = record.location;
        int seq_start = 0;

        // Walks the CIGAR, keeping p0 and p as the reference positions before and after an
        // element, and seq_start and seq_end as read positions. Soft clips advance only the read,
        // hard clips neither, and deletions only the reference.
        for (int i = 0; i < cigar.numCigarElements(); i++) {
            CigarElement el = cigar.getCigarElement(i);
            // reference and read positions after this element
            int p = p0;
            int seq_end = seq_start;
            switch (el.getOperator()) {
            case D:
                p += el.getLength();
                break;
            case I:
                seq_end += el.getLength();
                break;
            case S:
                seq_start += el.getLength();
                continue;
            case H:
                continue;
            case M:
                seq_end += el.getLength();
                p += el.getLength();
                break;
            default:
                break;
            }

            // Example: a record at 995 with 5S20M and the window [1000, 1010). The clip moves
            // seq_start to 5. The M spans 995 to 1015 and starts before the window, so from = 5 +
            // 5 = 10 and left = 10, copying read bases 10 to 19.
            if (seq_end - seq_start > 0) {
                if (p0 >= f_start) {
                    int left = (f_stop < p ? f_stop : p) - p0;
                    if (0 < left && left < seq_end - seq_start)
                        seq_end = seq_start + left;
                    for (int j = seq_start; j < seq_end; j++) {
                        sub.append((char) seqp[j]);
                    }
                } else if (p > f_start) {
                    int from = seq_start + (f_start - p0);
                    int left = (f_stop < p ? f_stop : p) - f_start;
                    if (0 < left && left < seq_end - from)
                        seq_end = from + left;
                    for (int j = from; j < seq_end; j++) {
                        sub.append((char) seqp[j]);
                    }
                }
            }
            // Stops once the element reaches the window end.
            if (p >= f_stop) {
                break;
            }
            p0 = p;
            seq_start = seq_end;
        }

        return sub.toString();
    }

    public static void addToList(ArrayList<SequenceBreak> breaks,
            Map<SimpleLocation, SequenceBreak> mapAppend) {
        mapAppend.forEach((o, value) -> {
            breaks.add(value);
        });

    }

    /**
     * Files the evidence of one read for the break at lsr.breakPoint. Reads are grouped by their
     * break sequence; CPLX reads, whose break point is a bin that need not lie in the read, go
     * under the key "". Without postPoneSerialization the break is written to output at once,
     * otherwise it is merged into mapAppend under its location.
     */
    public void recordBreak(Map<SimpleLocation, SequenceBreak> mapAppend,
            LocatedSAMRecord lsr, int key, boolean postPoneSerialization)
            throws IOException {
        // A fresh SequenceBreak is built for each read. Only when serialization is postponed is it
        // swapped for the break already stored at the same location, so fragments accumulate
        // there.
        SequenceBreak sb = new SequenceBreak(lsr.chromosome, lsr.breakPoint,
                lsr.strand, lsr.extent, lsr.type);
        if (postPoneSerialization) {
            SequenceBreak known = mapAppend.get(sb);
            if (null == known)
                mapAppend.put(sb, sb);
            else
                sb = known;
        }
        if (SimpleLocation.Type.CPLX == lsr.type) {
            sb.storeFragment(lsr, "");
        } else {
            sb.storeFragment(lsr, lsr.getBreakSequence());
            // Keeps the smallest absolute quality difference; a negative value means none has been
            // recorded yet.
            int qualDifference = Math.abs(lsr.getBreakAverageQualityDifference());
            if ((0 > sb.minQualDifference) || (qualDifference < sb.minQualDifference))
                sb.minQualDifference = qualDifference;
        }
        if (sb.extent < lsr.extent)
            sb.extent = lsr.extent;
        // maxNDups keeps the largest duplicate count seen. Reads without a count pass -1.
        if (key > sb.maxNDups)
            sb.maxNDups = key;
        nGoodRecords++;

        // Without postponement, each read's break goes straight to the locations file, and equal
        // breaks are merged after sorting in reconstructBreaksListFromSorted.
        if (!postPoneSerialization)
            kryo.writeObjectOrNull(output, sb, SequenceBreak.class);
    }

    /**
     * Number of reads that a locus iterator reports at the break's base.
     */
    public int readDepthAtLocation(SamReader samReader, SequenceBreak sb) {
        return new VCFMerge().contextAtLocation(samReader, sb.chromosome, sb.location).size();
    }

    /**
     * Runs the whole inspection of sourceName, a coordinate-sorted and indexed BAM, and writes
     * outputName.vcf, outputName.bam and outputName_sorted.bam.
     */
    public void processBAMFile(String sourceName, String outputName,
            PrintStream pstmOpts) throws IOException {
        // The phases run in a fixed order because each uses state the one before leaves behind.
        // Kryo comes before recording, the seq table before reconstruction, sorting before
        // lookups, and raf after the collector file is closed.
        runStartTime = System.currentTimeMillis();
        SamReader samReader;
        try {
            // The reader's RuntimeIOException is rethrown as a checked IOException.
            samReader = SamReaderFactory.makeDefault().open(new File(sourceName));
        } catch (RuntimeIOException e) {
            throw new IOException(e);
        }
        setContigDictionary(samReader);
        initializeKryoSerializer();

        breakLocationFile = new File(outputName + ".locations.dat");
        recordBreaksFromBAM(samReader, null);

        File sortedFile = new File(outputName + ".sorted.dat");
        // A random UUID keeps two runs with the same output name from sharing a temporary folder.
        File tmpFolder = new File(outputName + "_" + UUID.randomUUID());
        sortSequenceBreakObjsInFile(breakLocationFile, sortedFile, tmpFolder);

        ArrayList<SeqRef> library = new ArrayList<SeqRef>();
        initSeqTable();
        File collectorFile = new File(outputName + ".collector.dat");
        // Debug lines go to dbgIntermediateFileName when it is set, and to pstmOpts otherwise. A
        // null pstmOpts turns them off.
        PrintStream pw = (null != dbgIntermediateFileName) ? new PrintStream(
                new File(dbgIntermediateFileName)) : pstmOpts;
        reconstructBreaksListFromSorted(pw, library, sortedFile, collectorFile);
        // Lookups in findCrossReferences need the table sorted, and no entries are added after
        // this point.
        sortSeqTable(library);

        raf = new RandomAccessFile(collectorFile, "r");
        ArrayList<VCFLine> vcfLines = findCrossReferences(outputName + ".bam",
                samReader.getFileHeader(), samReader, library);
        PrintStream vcfWr = new PrintStream(new File(outputName + ".vcf"));
        printVCF(vcfWr, vcfLines);
        vcfWr.close();

        raf.close();
        samReader.close();
        if (null != dbgIntermediateFileName)
            pw.close();
        Files.deleteIfExists(breakLocationFile.toPath());
        Files.deleteIfExists(sortedFile.toPath());
        Files.deleteIfExists(collectorFile.toPath());
        Files.deleteIfExists(tmpFolder.toPath());
    }

    public boolean isDbgOn() {
        return dbgOn;
    }

    public void setDbgOn(boolean dbgOn) {
        this.dbgOn = dbgOn;
    }

    public int getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(int highThreshold) {
        this.highThreshold = highThreshold;
    }

    public int getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(int lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public int getnMinDuplicates() {
        return nMinDuplicates;
    }

    public void setnMinDuplicates(int nMinDuplicates) {
        this.nMinDuplicates = nMinDuplicates;
    }

    public int getBedPadding() {
        return bedPadding;
    }

    public void setBedPadding(int bedPadding) {
        this.bedPadding = bedPadding;
    }

    public int getMinQuality() {
        return minQuality;
    }

    public void setMinQuality(int minQuality) {
        this.minQuality = minQuality;
    }

    public int getMaximumBreakQualityDifference() {
        return maximumBreakQualityDifference;
    }

    public void setMaximumBreakQualityDifference(int maximumBreakQualityDifference) {
        this.maximumBreakQualityDifference = maximumBreakQualityDifference;
    }

    public int getFlagMask() {
        return flagMask;
    }

    public String getnDuplicatesTag() {
        return nDuplicatesTag;
    }

    public String getReadQualitiesTag() {
        return readQualitiesTag;
    }

    public String getAlignerCommandLine() {
        return alignerCommandLine;
    }

    public void setAlignerCommandLine(String alignerCommandLine) {
        this.alignerCommandLine = alignerCommandLine;
    }

    public int getDebugLimit() {
        return debugLimit;
    }

    public void setDebugLimit(int debugLimit) {
        this.debugLimit = debugLimit;
    }
}
