package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFMergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEADER = "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

    File vcf(String name, String body) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), (HEADER + body).getBytes());
        return f;
    }

    static List<String> ids(List<VCFMerge.VCFLine> lines) {
        List<String> ids = new ArrayList<String>();
        for (VCFMerge.VCFLine l : lines)
            if (null != l.chrom)
                ids.add(l.id);
        return ids;
    }

    @Test
    public void aNearDuplicateIsSkippedWithoutLosingTheNextLine() throws Exception {
        VCFMerge merge = new VCFMerge();
        File a = vcf("a.vcf", "chr1\t1000\tA1\tA\tA[chr2:5000[\t10\tPASS\tSVTYPE=BND;MATEID=A9\n"
                + "chr1\t2000\tA2\tC\tC[chr2:100[\t10\tPASS\tSVTYPE=BND;MATEID=A8\n");
        File b = vcf("b.vcf", "chr1\t1100\tB1\tA\tA[chr2:5150[\t10\tPASS\tSVTYPE=BND;MATEID=B9\n");
        List<VCFMerge.VCFLine> merged = merge.mergeLists(merge.readFile(a.getPath()), merge.readFile(b.getPath()));
        assertEquals(Arrays.asList("B1", "A2"), ids(merged));
    }
}
