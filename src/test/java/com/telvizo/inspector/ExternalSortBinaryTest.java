package com.telvizo.inspector;

import static org.junit.Assert.assertEquals;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        assertEquals(Arrays.asList(100, 300, 500, 700, 900), locations);
        assertEquals(0, batches.list().length);
    }
}
