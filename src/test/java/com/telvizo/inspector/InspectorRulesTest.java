package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContextBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InspectorRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void locationsAreBinnedToTheNearestMultipleOf800InTwoSteps() {
        Inspector ins = new Inspector();
        assertEquals(800, ins.roundOffLocation(1000));
        // 300 from 1600 is more than a third of the bin: retried from 1700
        assertEquals(1600, ins.roundOffLocation(1300));
        assertEquals(800, ins.roundOffLocation(400));
    }

    @Test
    public void coverageFollowsThePaddedRegions() throws Exception {
        Inspector ins = new Inspector();
        assertEquals("", ins.isCovered("chr1", 10));
        File bed = tmp.newFile("design.bed");
        Files.write(bed.toPath(), "browser position chr1\nchr1\t5000\t6000\nchr1\t1000\t2000\tr1\n".getBytes());
        ins.readCoveredBedFile(bed.getPath());
        assertNull(ins.isCovered("chr1", 899));
        assertEquals("r1", ins.isCovered("chr1", 900));
        assertEquals("r1", ins.isCovered("chr1", 2099));
        assertNull(ins.isCovered("chr1", 2100));
        assertEquals("*", ins.isCovered("chr1", 5500));
        assertNull(ins.isCovered("chr2", 1500));
    }

    static StructuralVariantContext breakend(String id, String alt, String mateId) {
        return new StructuralVariantContext(new VariantContextBuilder().chr("chr1").start(100).stop(100).id(id)
                .alleles(Arrays.asList(Allele.create("A", true), Allele.create(alt, false)))
                .attribute("MATEID", mateId).make());
    }

    @Test
    public void combineMateAddsOnlyNewMates() {
        StructuralVariantContext line = breakend("M000_0", "A[chr2:500[", "M000_1");
        assertEquals(0, line.combineMate(breakend("M000_0", "A[chr2:500[", "M000_1")));
        assertEquals(1, line.combineMate(breakend("M000_0", "A[chr3:900[", "M004_1")));
        assertEquals(0, line.combineMate(breakend("M009_0", "A[chr4:900[", "M009_1")));
        assertEquals(2, line.getNumMates());
        assertEquals(Arrays.asList("M000_1", "M004_1"), line.getAttributeAsStringList("MATEID", ""));
        assertEquals(3, line.getAlleles().size());
    }
}
