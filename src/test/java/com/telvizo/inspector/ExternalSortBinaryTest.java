/*
 * Both tests register SequenceBreak with Java serialisation in a Kryo and hand it to the static
 * ExternalSortBinary.setKryo, which must happen before the sorter runs. The first test writes five
 * breaks out of order, sorts them in batches of two and merges the batches. The second gives a
 * file whose second record is junk bytes to the merge and to the inspector's reader of sorted
 * breaks. Each of them must throw rather than stop early.
 */
package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalSortBinaryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void batchesAreSortedAndMergedIntoOneFile() throws Exception {
        Kryo kryo = new Kryo();
        kryo.register(SequenceBreak.class, new JavaSerializer());
        ExternalSortBinary.setKryo(kryo);
        File unsorted = tmp.newFile("breaks.dat");
        Output output = new Output(new FileOutputStream(unsorted));
        for (int location : new int[] { 500, 300, 900, 100, 700 })
            kryo.writeObjectOrNull(output, new SequenceBreak("chr1", location, '+', 30, SimpleLocation.Type.LS), SequenceBreak.class);
        output.close();

        File batches = tmp.newFolder("batches");
        // A batch size of 2 splits the five breaks into batches of 2, 2 and 1, hence three files.
        List<File> files = ExternalSortBinary.sortInBatch(unsorted, ExternalSortBinary.defaultcomparator, 2,
                Charset.defaultCharset(), batches, false, 0, false, false);
        assertEquals(3, files.size());
        File sorted = tmp.newFile("sorted.dat");
        ExternalSortBinary.mergeSortedFiles(files, sorted, ExternalSortBinary.defaultcomparator,
                Charset.defaultCharset(), false, false, false);

        List<Integer> locations = new ArrayList<Integer>();
        Input input = new Input(new FileInputStream(sorted));
        while (!input.eof())
            locations.add(kryo.readObjectOrNull(input, SequenceBreak.class).location);
        input.close();
        // The five breaks differ only in location, so the merged order is by location. The batch
        // folder ends empty because mergeSortedFiles deletes each input file after merging.
        assertEquals(Arrays.asList(100, 300, 500, 700, 900), locations);
        assertEquals(0, batches.list().length);
    }

    /**
     * A reader that loops on the junk bytes instead of throwing fails here by the 20-second
     * timeout.
     */
    @Test(timeout = 20000)
    public void aCorruptRecordIsAnErrorNotTheEndOfTheBreaks() throws Exception {
        Kryo kryo = new Kryo();
        kryo.register(SequenceBreak.class, new JavaSerializer());
        ExternalSortBinary.setKryo(kryo);
        File corrupt = tmp.newFile("corrupt.dat");
        Output output = new Output(new FileOutputStream(corrupt));
        kryo.writeObjectOrNull(output, new SequenceBreak("chr1", 100, '+', 30, SimpleLocation.Type.LS), SequenceBreak.class);
        // Raw bytes follow one valid record, and the merge must surface them as an IOException
        // rather than treat them as the end of the breaks.
        output.write("not a break".getBytes());
        output.close();

        try {
            ExternalSortBinary.mergeSortedFiles(Arrays.asList(corrupt), tmp.newFile("merged.dat"),
                    ExternalSortBinary.defaultcomparator, Charset.defaultCharset(), false, false, false);
            fail("the merge ended at the corrupt record");
        } catch (IOException expected) {
        }

        Inspector ins = new Inspector();
        ins.initializeKryoSerializer();
        try {
            // A null first argument and an empty SeqRef list are enough here, since the reader
            // must fail with a RuntimeException on the same corrupt file.
            ins.reconstructBreaksListFromSorted(null, new ArrayList<SeqRef>(), corrupt, tmp.newFile("collector.dat"));
            fail("the reading ended at the corrupt record");
        } catch (RuntimeException expected) {
        }
    }
}
