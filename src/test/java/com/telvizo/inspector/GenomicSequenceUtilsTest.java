package com.telvizo.inspector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GenomicSequenceUtilsTest {
    @Test
    public void aDinucleotideRepeatIsFlaggedAndARandomSequenceIsNot() {
        assertTrue(GenomicSequenceUtils.checkForRepeats("GTGTGTGTGTGTGTGTGTGTGTGTGTGTGTGT".getBytes()));
        assertFalse(GenomicSequenceUtils.checkForRepeats("GTAAGGAGTTGTGCACTCTGGTTCAAGCAATC".getBytes()));
    }
}
