/*
 * Describes a genomic position as chromosome, location, strand, extent and type, and provides the
 * text form, parsing, ordering and hashing the subclasses share. toStringBuffer writes the five
 * fields with a chosen separator, and parse reads them back after a leading signature token.
 * Chromosomes are ranked by chrIndex, which uses the static contigs dictionary when it is set and
 * otherwise a fixed numbering for chr-prefixed names. equals uses only chromosome and location,
 * while compareTo also orders by strand, type and extent.
 */
package com.telvizo.inspector;

import htsjdk.samtools.SAMSequenceDictionary;

import java.io.Serializable;

public class SimpleLocation implements Comparable<Object>, Serializable {

    /**
     * When set, chromosome ranks for all instances come from this dictionary.
     */
    static SAMSequenceDictionary contigs;

    public static String majorFieldSeparator = "\t";
    public static String minorFieldSeparator = ",";
    public static String arrayFieldSeparator = ";";
    public static final String signature = "SimpleLocation";
    public final String chromosome;
    public final int location;
    public int extent;
    public final char strand;
    public final Type type;
    /**
     * Token count of one serialised location: the signature plus five fields.
     */
    static final int nTokens = 6;

    public SimpleLocation() {
        chromosome = null;
        location = 0;
        extent = 0;
        strand = '\0';
        type = null;
    }

    SimpleLocation(String chromosome, int location, char strand, int extent, Type type) {
        this.chromosome = chromosome;
        this.location = location;
        this.strand = strand;
        this.extent = extent;
        this.type = type;
    }

    protected SimpleLocation(SimpleLocation loc) {
        chromosome = loc.chromosome;
        location = loc.location;
        strand = loc.strand;
        extent = loc.extent;
        type = loc.type;
    }

    public static SimpleLocation parse(String tline) {
        if (null == tline) return null;

        String tokens[] = tline.split(majorFieldSeparator);

        return parse(tokens, 0);
    }

    /**
     * tokens[iToken] holds the signature, so the fields are read from iToken+1 through iToken+5; a
     * missing token or a non-numeric location or extent throws.
     */
    public static SimpleLocation parse(String tokens[], int iToken) {
        return new SimpleLocation(tokens[1 + iToken],
                Integer.parseInt(tokens[2 + iToken]),
                tokens[3 + iToken].charAt(0),
                Integer.parseInt(tokens[4 + iToken]),
                Type.parse(tokens[5 + iToken]));
    }


    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("SimpleLocation").append(majorFieldSeparator);
        toStringBuffer(buf, majorFieldSeparator);
        return buf.toString();

    }

    public void toStringBuffer(StringBuffer buf, String sep) {

        buf.append(chromosome).append(sep);
        buf.append(location).append(sep);
        buf.append(strand).append(sep);
        buf.append(extent).append(sep);
        buf.append(type);
    }


    int chrIndex(String chr) {

        int retval = 0;
        // The dictionary index is shifted by one, so ranks start at 1.
        if (null != contigs) return contigs.getSequenceIndex(chr) + 1;

        // Without a dictionary, chrX ranks 23, chrY 24, chrM 25 and digits rank as numbers: chr17
        // gives 10 + 7 = 17 and chr2 gives 2. Names without the chr prefix rank 0.
        if (chr.startsWith("chr")) {
            switch (chr.charAt(3)) {
                case 'X':
                    retval = 23;
                    break;
                case 'Y':
                    retval = 24;
                    break;
                case 'M':
                    retval = 25;
                    break;
                case '1':
                    retval = (4 == chr.length()) ? 1 : 10 + chr.charAt(4) - '0';
                    break;
                case '2':
                    retval = (4 == chr.length()) ? 2 : 20 + chr.charAt(4) - '0';
                    break;
                default:
                    retval = chr.charAt(3) - '0';
                    break;
            }
        }
        return retval;
    }


    public int hashCode() {
        // Packs location above five low bits that hold the chromosome rank, so chr3 at 100 gives
        // 3200 | 3 = 3203; this uses the same two fields as equals.
        return (location << 5) | chrIndex(chromosome);
    }


    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (obj instanceof SimpleLocation) {

            SimpleLocation loc2 = (SimpleLocation) obj;
            // Strand, extent and type are ignored, so two breaks at one position are equal.
            if (location != loc2.location) return false;
            if (!chromosome.equals(loc2.chromosome)) return false;

            return true;
        }
        return false;
    }


    public int distance(SimpleLocation loc2) {
        // Returns -1 when the chromosomes rank differently, and the absolute base distance
        // otherwise.
        if (0 != chrIndex(chromosome) - chrIndex(loc2.chromosome)) return -1;
        return Math.abs(location - loc2.location);
    }

    public int compareTo(Object obj) {
        if (null == obj) return 1;
        if (obj instanceof SimpleLocation) {
            SimpleLocation loc2 = (SimpleLocation) obj;

            // Orders by chromosome rank, then location, strand character, Type declaration order
            // and extent; an object that is not a SimpleLocation compares as 0.
            int diff = chrIndex(chromosome) - chrIndex(loc2.chromosome);
            if (0 != diff) return diff;

            diff = location - loc2.location;
            if (0 != diff) return diff;

            if (strand != loc2.strand)
                return strand - loc2.strand;

            if (type.ordinal() != loc2.type.ordinal()) {
                return type.ordinal() - loc2.type.ordinal();
            }

            return extent - loc2.extent;
        }

        return 0;
    }


    enum Type {
        LS, RS, LH, RH, IN, DEL, CPLX, Invalid;

        public String toString() {
            switch (this) {
                case CPLX:
                    return "CPLX";
                case DEL:
                    return "DEL";
                case IN:
                    return "IN";
                case LH:
                    return "LH";
                case RH:
                    return "RH";
                case LS:
                    return "LS";
                case RS:
                    return "RS";

            }
            return null;
        }

        /**
         * Any string not recognised here yields Invalid. Only DEL and CPLX are longer than two
         * characters.
         */
        public static Type parse(String str) {
            if (2 < str.length() && 'D' != str.charAt(0) && 'C' != str.charAt(0)) return Invalid;
            // Dispatches on the first character, then on the second for two-letter codes; a string
            // such as LX drops out of the inner switch and yields Invalid.
            switch (str.charAt(0)) {
                case 'L':
                    switch (str.charAt(1)) {
                        case 'S':
                            return Type.LS;
                        case 'H':
                            return Type.LH;
                    }
                    break;
                case 'R':
                    switch (str.charAt(1)) {
                        case 'S':
                            return Type.RS;
                        case 'H':
                            return Type.RH;
                    }
                    break;
                case 'I':
                    switch (str.charAt(1)) {
                        case 'N':
                            return Type.IN;
                    }
                    break;
                case 'D':
                    if (str.equals("DEL"))
                        return Type.DEL;
                    break;
                case 'C':
                    if (str.equals("CPLX"))
                        return Type.CPLX;
                    break;
                default:
                    break;
            }
            return Invalid;
        }
    }


}
