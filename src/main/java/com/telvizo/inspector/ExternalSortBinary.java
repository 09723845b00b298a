package com.telvizo.inspector;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * External sort of a file of Kryo-serialised SequenceBreaks: sorted batches are spilled to a
 * temporary folder, then merged into one sorted file. Every file is written with
 * writeObjectOrNull, which is how BinaryFileBuffer and the readers of the sorted file read.
 */
public class ExternalSortBinary 
{
	static Kryo kryo;

	/**
	 * SequenceBreak's natural order, which puts equal breaks next to each other.
	 */
	public static Comparator<SequenceBreak> defaultcomparator = new Comparator<SequenceBreak>() 
	{
		@Override
		public int compare(SequenceBreak r1, SequenceBreak r2) 
		{
			return r1.compareTo(r2);
		}
	};

	public static void setKryo(Kryo k) 
	{
		kryo = k;
	}

	/**
	 * Reads the breaks of file in batches of at most maxFileSize, sorts each batch with cmp and
	 * writes it to a file of its own in tmpdirectory. Returns those files in batch order.
	 */
	public static List<File> sortInBatch(File file, Comparator<SequenceBreak> cmp, int maxFileSize, Charset cs,
			File tmpdirectory, boolean parallel, int numthreads, boolean distinct, boolean distinctInRun) 
			throws IOException 
	{
		List<File> files = new ArrayList<File>();
		List<SequenceBreak> batch = new ArrayList<SequenceBreak>();
		Input input = new Input(new FileInputStream(file));
		try {
			while (!input.eof()) {
				batch.add(kryo.readObjectOrNull(input, SequenceBreak.class));
				if (batch.size() >= maxFileSize) {
					files.add(sortAndSave(batch, cmp, tmpdirectory));
					batch.clear();
				}
			}
			if (!batch.isEmpty())
				files.add(sortAndSave(batch, cmp, tmpdirectory));
		} finally {
			input.close();
		}
		return files;
	}

	static File sortAndSave(List<SequenceBreak> batch, Comparator<SequenceBreak> cmp, File tmpdirectory) 
			throws IOException 
	{
		Collections.sort(batch, cmp);
		File newtmpfile = File.createTempFile("sortInBatch", "flatfile", tmpdirectory);
		Output output = new Output(new FileOutputStream(newtmpfile));
		for (SequenceBreak r : batch) {
			kryo.writeObjectOrNull(output, r, SequenceBreak.class);
		}
		output.close();
		return newtmpfile;
	}

	/**
	 * Merges the sorted files into outputfile and deletes them. Returns the number of breaks
	 * written.
	 */
	public static int mergeSortedFiles(List<File> files, File outputfile, final Comparator<SequenceBreak> cmp,
			Charset cs, boolean append, boolean distinct, boolean distinctInRun) 
			throws IOException, ClassNotFoundException 
	{
		PriorityQueue<BinaryFileBuffer> pq = new PriorityQueue<BinaryFileBuffer>(Math.max(1, files.size()),
				new Comparator<BinaryFileBuffer>() 
				{
					@Override
					public int compare(BinaryFileBuffer i, BinaryFileBuffer j) 
					{
						return cmp.compare(i.peek(), j.peek());
					}
				});
		for (File f : files) {
			BinaryFileBuffer bfb = new BinaryFileBuffer(new Input(new FileInputStream(f)));
			if (bfb.empty())
				bfb.close();
			else
				pq.add(bfb);
		}
		int rowcounter = 0;
		Output output = new Output(new FileOutputStream(outputfile, append));
		try {
			while (!pq.isEmpty()) {
				BinaryFileBuffer bfb = pq.poll();
				kryo.writeObjectOrNull(output, bfb.pop(), SequenceBreak.class);
				++rowcounter;
				if (bfb.empty())
					bfb.close();
				else
					pq.add(bfb);
			}
		} finally {
			output.close();
			for (BinaryFileBuffer bfb : pq)
				bfb.close();
		}
		for (File f : files) {
			f.delete();
		}
		return rowcounter;
	}
}
