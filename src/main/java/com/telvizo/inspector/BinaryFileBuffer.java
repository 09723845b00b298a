/*
 * Keeps a one-record lookahead over a Kryo input of SequenceBreak records, so a caller can compare
 * the next record of several inputs before taking one. The constructor reads the first record at
 * once; each pop returns the cached record and reads the next. The numRecs counter is only changed
 * through its setter and decrement, never by reading.
 */
package com.telvizo.inspector;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;

import java.io.IOException;

final class BinaryFileBuffer 
{
	/*
		fbr is the Kryo input for an intermediate file
	 */
	public Input fbr;
	private SequenceBreak cache;
	private int numRecs= 0;

	public BinaryFileBuffer(Input fbr) throws IOException, ClassNotFoundException 
	{
		this.fbr = fbr;
		this.numRecs = 0;
		reload();
	}

	public void close() throws IOException 
	{
		fbr.close();
	}

	public boolean empty() 
	{
		return this.cache == null; 
	}

	public SequenceBreak peek() 
	{
		return cache;
	}

	public SequenceBreak pop() throws IOException, ClassNotFoundException 
	{
		SequenceBreak answer = peek();
		reload();
		return answer;
	}

	private void reload() throws IOException, ClassNotFoundException 
	{		
		try {
			// The cache becomes null at end of input, and also when a null record is read, so
			// empty() turns true in either case. Any read failure closes the input before it is
			// rethrown as an IOException.
			if(!fbr.eof()) {
				this.cache = ExternalSortBinary.kryo.readObjectOrNull(fbr,  SequenceBreak.class);
			}else {
				this.cache = null;
			}
		}catch(KryoException ke) {
			System.out.println(" failed in reload ");
			fbr.close();
			throw new IOException(ke);		}
		catch(Exception e) {
			fbr.close();
			throw new IOException(e);
		}
		
	}

	public int getNumRecs() {
		return numRecs;
	}

	public void setNumRecs(int numRecs) {
		this.numRecs = numRecs;
	}
	public void decrementNumrecs() {
		this.numRecs = this.numRecs -1;
	}
	
}
