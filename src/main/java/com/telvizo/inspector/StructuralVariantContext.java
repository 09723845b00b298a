/*
 * Wraps an htsjdk VariantContext for breakend records that carry a MATEID list, keeping num_mates
 * in step with that list. Per-mate INFO attributes are kept as lists aligned with MATEID, and
 * alternate allele i+1 belongs to mate i. combineMate merges the mates of another context with the
 * same ID and extends each non-exclusive attribute. deleteMate removes one mate's entries and
 * allele, and the keys in exclusive keep single values.
 */
package com.telvizo.inspector;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.CommonInfo;
import htsjdk.variant.variantcontext.VariantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class StructuralVariantContext extends VariantContext {

    private int num_mates = 0;
    /**
     * INFO keys that hold one value for the whole record and are never extended or trimmed per
     * mate.
     */
    static final List<String> exclusive = Arrays.asList("SVTYPE", "NPAIRS", "QUAL", "TYPE", "AC", "AC3", "DP", "INDEX");

    public StructuralVariantContext(VariantContext vc) {
        super(vc);
        if (vc.hasAttribute("MATEID"))
            num_mates = vc.getAttributeAsStringList("MATEID", "").size();
    }

    public int combineMate(StructuralVariantContext vc) {
        if (!this.getID().equals(vc.getID()))
            return 0;

        int count = 0;

        // On the first merge into a record without mates, an empty MATEID list is started and the
        // current alternate allele at position 1 is dropped.
        if (!this.hasAttribute("MATEID")) {
            this.commonInfo.putAttribute("MATEID", new ArrayList<String>());
            this.alleles.remove(1);
        }

        List<String> mateID = this.getAttributeAsStringList("MATEID", "");

        for (int i = 0; i < vc.getNumMates(); i++) {
            String newMate = vc.getMateId(i);
            if (mateID.contains(newMate))
                continue;

            // Allele i+1 of the other context belongs to its mate i, because position 0 is the
            // reference.
            Allele a = Allele.create(vc.getAlleles().get(i + 1), false);

            if (!this.alleles.contains(a)) {

                this.alleles.add(a);

                // Takes the union of both records' keys, so a key present on only one side still
                // gets a slot for the new mate.
                Set<String> keys = new HashSet<String>(commonInfo.getAttributes().keySet());
                keys.addAll(vc.getAttributes().keySet());

                for (String key : keys) {
                    if (exclusive.contains(key))
                        continue;

                    List<Object> value;
                    // A key this record lacks is padded with one null per mate in the MATEID list
                    // read above, which keeps positions aligned.
                    if (this.hasAttribute(key)) {
                        value = new ArrayList<Object>(this.getAttributeAsList(key));
                    } else {
                        value = new ArrayList<Object>();
                        for (String str : mateID)
                            value.add(null);
                    }

                    // MATEID is not exclusive, so this step also appends the new mate's ID.
                    if (vc.hasAttribute(key)) {

                        value.add(vc.getAttributeAsList(key).get(i));

                    } else {
                        value.add(null);
                    }

                    CommonInfo info = this.getCommonInfo();
                    // Rebuilds the attributes in a fresh map and sets them back, replacing the
                    // key's old value.
                    Map<String, Object> infoMap = new HashMap<String, Object>();
                    infoMap.putAll(info.getAttributes());
                    infoMap.remove(key);
                    infoMap.put(key, value);

                    info.setAttributes(infoMap);
                    this.commonInfo = info;
                }
                // Counts only mates whose allele was new; a mate whose allele already exists is
                // skipped without touching attributes.
                count++;
                num_mates++;
            }
        }

        return count;
    }

    public boolean deleteMate(String mateID) {

        if (!this.hasAttribute("MATEID"))
            return false;

        List<Object> mateList = this.getAttributeAsList("MATEID");
        int index = mateList.indexOf(mateID);

        if (index < 0)
            return false;

        // Removes the mate's entry at the same index from each per-mate list and drops any list
        // that becomes empty.
        Set<String> keys = this.getCommonInfo().getAttributes().keySet();
        for (String key : keys) {
            if (exclusive.contains(key))
                continue;

            List<Object> values = new ArrayList<Object>(this.getAttributeAsList(key));
            values.remove(index);

            CommonInfo info = this.getCommonInfo();
            Map<String, Object> infoMap = new HashMap<String, Object>();
            infoMap.putAll(info.getAttributes());
            infoMap.remove(key);
            if (values.size() > 0)
                infoMap.put(key, values);
            info.setAttributes(infoMap);
            this.commonInfo = info;
        }

        num_mates--;

        // While mates remain, only the mate's allele at index+1 is removed.
        if (num_mates > 0) {
            this.getAlleles().remove(index + 1);
            return true;
        }

        // Removing the last mate turns its breakend allele into a single-breakend form by
        // replacing the bracketed mate part with '.': A[chr2:100[ becomes A. and ]chr2:100]A
        // becomes .A.
        if (num_mates == 0) {
            String ref = this.getAlleles().get(index + 1).toString();
            ref = ref.replaceAll("\\[.*\\[", ".").replaceAll("\\].*\\]", ".");
            this.getAlleles().remove(index + 1);
            this.alleles.add(Allele.create(ref, false));
            return true;
        }

        // Reached only if num_mates was already 0 or below before the decrement.
        throw new RuntimeException("ERROR : The number of mates is less than 0");
    }

    public int getNumMates() {
        return this.num_mates;
    }

    public boolean hasMateID(String ID) {
        if (!this.hasAttribute("MATEID"))
            return false;

        return this.getAttributeAsStringList("MATEID", "").contains(ID);
    }

    /**
     * Returns null when there are no mates and throws for an index at or past num_mates.
     */
    public String getMateId(int index) throws IndexOutOfBoundsException {
        if (this.num_mates < 1)
            return null;

        if (index < this.num_mates)
            return this.getAttributeAsStringList("MATEID", "").get(index);

        throw new IndexOutOfBoundsException();
    }

    public int getPrimaryAlignmentCount() {
        return this.getAttributeAsIntList("AC3", 0).get(0);
    }

    public int getNPairs() {
        // Unlike AC3, NPAIRS is required, and its absence throws.
        if (!this.hasAttribute("NPAIRS"))
            throw new RuntimeException("ERROR : The object does not have NPAIRS attribute");

        return this.getAttributeAsIntList("NPAIRS", 0).get(0);
    }

}
