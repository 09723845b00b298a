/*
 * Extends a break location with the reads that support it, grouped in lists under string keys. It
 * also carries two counters, maxNDups and minQualDifference, which the shown code only initialises
 * and prints. storeFragment appends a record to its key's list and creates the list on first use.
 * toStringBuffer serialises the location, the counters and every group.
 */
package com.telvizo.inspector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;



public class SequenceBreak extends SimpleLocation implements Serializable {

    /**
     * Each key's list keeps records in insertion order, but the HashMap iterates its keys in no
     * fixed order.
     */
    public final Map<String , ArrayList<LocatedSAMRecord>> records;
    public int maxNDups;
    public int minQualDifference;

    SequenceBreak() {
        super();
        records = null;
    }

    SequenceBreak(String chromosome, int location, char strand, int extent, Type type) {
        super(chromosome, location, strand, extent, type);
        records = new HashMap<String, ArrayList<LocatedSAMRecord>>();
        maxNDups = 0;
        minQualDifference = -1;
    }


    SequenceBreak(SimpleLocation brk) {
        super(brk);
        records = new HashMap<String, ArrayList<LocatedSAMRecord>>();
        maxNDups = 0;
        minQualDifference = -1;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toStringBuffer(buf, majorFieldSeparator);
        return buf.toString();
    }

    public void toStringBuffer(StringBuffer buf, String sep) {

        buf.append("SimpleLocation").append(sep);
        super.toStringBuffer(buf, sep);
        buf.append(sep);
        buf.append(maxNDups).append(sep);
        buf.append(minQualDifference).append(sep);
        // Leaves an empty field between the counters and the groups. Each group is written as
        // key;count;record;record..., and each record uses the minor separator internally.
        buf.append(sep);
        for (String key : records.keySet()) {
            buf.append(key).append(arrayFieldSeparator);
            ArrayList<LocatedSAMRecord> arr = records.get(key);
            int sz = arr.size();
            buf.append(sz);
            for (int i = 0; i < sz; ++i) {
                buf.append(arrayFieldSeparator);
                arr.get(i).toStringBuffer(buf, minorFieldSeparator);
            }
            buf.append(sep);
        }
    }


    /**
     * Returns true only when this key had no list yet.
     */
    public boolean storeFragment(LocatedSAMRecord loc, String key) {
        boolean newArray = false;
        ArrayList<LocatedSAMRecord> locations = records.get(key);
        if (null == locations) {
            locations = new ArrayList<LocatedSAMRecord>();
            records.put(key, locations);
            newArray = true;
        }
        locations.add(loc);

        return newArray;
    }
}
