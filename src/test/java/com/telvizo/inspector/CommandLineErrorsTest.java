/*
 * Each case starts a main class in a JVM of its own, using the test's class path, and merges its
 * standard error into its standard output. It then checks both the exit status and that an
 * expected message appears somewhere in that output.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command lines' error exits, each run as a java process of its own.
 */
public class CommandLineErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The surefire class path is used when set, else java.class.path, so the child JVM loads the
     * same classes. The "\A" delimiter reads the whole stream as one token, and an empty stream
     * gives "". Output is read before waitFor, and it becomes the assertion message, so a failure
     * shows what the process printed.
     */
    static void assertExit(int status, String message, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String output = s.hasNext() ? s.next() : "";
        assertEquals(output, status, p.waitFor());
        assertTrue(output, output.contains(message));
    }

    @Test
    public void theInspectorExitsWithTheStatusOfEachError() throws Exception {
        String out = new File(tmp.getRoot(), "out").getPath();
        String missing = new File(tmp.getRoot(), "missing").getPath();
        String inspector = InspectorCmdLine.class.getName();
        // An unknown option exits with 10 even though the BAM is missing, so options are checked
        // before any file. A missing BAM gives 2. A missing BED gives 1 although the BAM is
        // missing too, so the BED is read first.
        assertExit(10, "Option -Z does not exist", inspector, "-Z", "1", missing + ".bam", out);
        assertExit(2, "Could not read " + missing + ".bam", inspector, missing + ".bam", out);
        assertExit(1, "Could not read " + missing + ".bed", inspector, "-b", missing + ".bed", missing + ".bam", out);
    }

    @Test
    public void vcfMergeExitsWith10OnAnUnknownOption() throws Exception {
        assertExit(10, "Option -Z does not exist", VCFMerge.class.getName(), "-Z", "1", "-o", "out.vcf");
    }
}
