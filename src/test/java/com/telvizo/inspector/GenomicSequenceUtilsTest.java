/*
 * Checks the repeat detector on a 32-base GT repeat and on a mixed sequence. It also runs
 * executeAligner on a shell script that writes a lot of standard error, a SAM header and one
 * record.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenomicSequenceUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aDinucleotideRepeatIsFlaggedAndARandomSequenceIsNot() {
        assertTrue(GenomicSequenceUtils.checkForRepeats("GTGTGTGTGTGTGTGTGTGTGTGTGTGTGTGT".getBytes()));
        assertFalse(GenomicSequenceUtils.checkForRepeats("GTAAGGAGTTGTGCACTCTGGTTCAAGCAATC".getBytes()));
    }

    @Test(timeout = 20000)
    public void theAlignerIsReadToItsExitWhateverItWritesToStandardError() throws Exception {
        // more standard error than a pipe holds, then a SAM line; the exit comes after the output closes
        File aligner = tmp.newFile("aligner.sh");
        // The script writes 70000 spaces to standard error. A wrapper that waits for the exit
        // before draining that stream would block until the timeout. Closing standard output and
        // then sleeping checks that the result waits for the process to exit.
        Files.write(aligner.toPath(), ("head -c 70000 /dev/zero | tr '\\0' ' ' >&2\n"
                + "echo '@HD\tVN:1.6'\necho 'r1\t0\tchr1\t100'\nexec 1>&-\nsleep 1\nexit 0\n").getBytes());
        File sam = new File(tmp.getRoot(), "aligned.sam");
        // The returned list holds only the non-header line, while the SAM file keeps both lines as
        // the script wrote them.
        assertEquals(Arrays.asList("r1\t0\tchr1\t100"),
                GenomicSequenceUtils.executeAligner("sh", aligner.getPath(), sam.getPath()));
        assertEquals(Arrays.asList("@HD\tVN:1.6", "r1\t0\tchr1\t100"), Files.readAllLines(sam.toPath()));
    }
}
