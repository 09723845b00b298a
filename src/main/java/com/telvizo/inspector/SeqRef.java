/*
 * Points at one record among those a SequenceBreak stores under the key seqBrk: iBest indexes that
 * key's list, while offsetInFile and length locate the full sequence. The constructor does not set
 * ref, which must be assigned before getBest is called.
 */
package com.telvizo.inspector;



public class SeqRef {

    final String seqBrk;
    final byte[] full;
    SequenceBreak ref;
    final long offsetInFile;
    final int length;
    final int iBest;
    int counter;
    int index;
    boolean direct;
    public static final String signature = "SeqRef";

    SeqRef(String seqBrk, byte[] full, long offsetInFile, int length, int iBest) {
        this.seqBrk = seqBrk;
        this.full = full;
        this.iBest = iBest;
        this.offsetInFile = offsetInFile;
        this.length = length;
        counter = 0;
        index = -1;
    }


    LocatedSAMRecord getBest() {
        return ref.records.get(seqBrk).get(iBest);
    }

    public String toString() {
        return seqBrk;
    }
}
