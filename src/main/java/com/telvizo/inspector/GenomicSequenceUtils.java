package com.telvizo.inspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

// Utility functions for nucleotide sequences and alignments.
public class GenomicSequenceUtils {

	static boolean dbgUtils = false;

	/**
	 * Reverses by UTF-16 char, not by code point.
	 */
	public static final String reverseString(String in) {
		StringBuffer buf = new StringBuffer(in.length());
		for (int i = in.length() - 1; i >= 0; i--) {
			buf.append(in.charAt(i));
		}
		return buf.toString();
	}

	public static final byte[] reverseBytes(final byte[] in) {
		final int inLen = in.length;
		final byte[] out = new byte[inLen];
		for (int i = 0; i < inLen; i++) {
			out[inLen - 1 - i] = in[i];
		}
		return out;
	}

	/**
	 * Any character other than A, C, G or T in either case becomes 'N', and the result is always
	 * upper case. For example "acgN" gives "NCGT". A null input returns null.
	 */
	public static final String reverseComplement(final String original) {
		if (null == original) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int c = original.length() - 1; c >= 0; c--) {
			char rc = 'N';
			switch (original.charAt(c)) {
				case 'A':
				case 'a':
					rc = 'T';
					break;
				case 'C':
				case 'c':
					rc = 'G';
					break;
				case 'G':
				case 'g':
					rc = 'C';
					break;
				case 'T':
				case 't':
					rc = 'A';
					break;
			}
			sb.append(rc);
		}
		return sb.toString();
	}

	/**
	 * Uses the same mapping as the String version and returns a new array the same length as the
	 * input.
	 */
	public static final byte[] reverseComplement(final byte[] seq) {
		if (null == seq) {
			return null;
		}
		byte[] rc = new byte[seq.length];
		for (int c = seq.length - 1; c >= 0; c--) {
			char rcc = 'N';
			switch (seq[c]) {
				case 'A':
				case 'a':
					rcc = 'T';
					break;
				case 'C':
				case 'c':
					rcc = 'G';
					break;
				case 'G':
				case 'g':
					rcc = 'C';
					break;
				case 'T':
				case 't':
					rcc = 'A';
					break;
			}
			rc[seq.length - 1 - c] = (byte) rcc;
		}
		return rc;
	}

	static final int insert_penalty = 1;
	static final int delete_penalty = 1;

	/**
	 * Implements the Levenshtein distance using two rolling rows.
	 */
	public static int levenshteinDistance(String s, String t) {
		int d[]; // for the previous row of distances
		int _d[]; // for the row of distances being calculated
		int n = s.length() + 1; // rows, which should be number of chars of the
		// first + 1, s
		int m = t.length() + 1; // columns, which should be number of chars of
		// the second + 1, t

		d = new int[n];
		_d = new int[n];
		// _d is used as workarea and for swapping

		for (int i = 0; i < n; i++) { // fill in the corner row of distances
			d[i] = i;
		}

		for (int j = 1; j < m; j++) { // fill in the  corner column of
			// distances
			_d[0] = j;
			char t_j = t.charAt(j - 1); // remember first char of t

			for (int i = 1; i < n; i++) { // for each row i

				char s_i = s.charAt(i - 1); // remember previous char of s

				// all operations substitute, delete, insert, exact have a
				// cost of 1

				// all substitutions are cost of 1 with exception that they
				// are exact cost zero
				int substitutionCost;
				if (s_i == t_j) {
					substitutionCost = 0;
				} else {
					substitutionCost = 1;
				}

				int substitution = d[i - 1] + substitutionCost;
				int insertion = d[i] + insert_penalty;
				int deletion = _d[i - 1] + delete_penalty;
				_d[i] = Math.min(Math.min(insertion, deletion), substitution);
			}

			// After the swap, d holds the newest row, which is why the result is read from d.
			int _d_swap[] = d;
			d = _d;
			_d = _d_swap;
		}

		return d[n - 1];

	}

	/**
	 * parse a MDTag plus cigar string to calculate the number of variation
	 * events, that is sequence of mismatch and sequence of indel events
	 * @param cigarString
	 * @param mismatchDetailsTag
	 * @return number of variations
	 */
	public static int numberOfVariantsFromCigarAndMDTag(final String cigarString, final String mismatchDetailsTag) {

		int variants = 0;
		// Starts at 1 so that a letter at the very start of the tag is counted.
		int previousWasLetter = 1;
		// mismatches
		for (int i = 0; i < mismatchDetailsTag.length(); i++) {
			switch (mismatchDetailsTag.charAt(i)) {
				// A '0' between two letters does not end the run. So "10A0C5G3" counts A and C
				// once and G once, giving 2.
				case '0':
					break;
				// count only the first base of a run of mismatches
				case 'A':
				case 'C':
				case 'G':
				case 'T':
					if (1 == previousWasLetter) {
						variants++;
					}
					previousWasLetter = 0;
					break;
				default:    // any other character ends a run of mismatches
					previousWasLetter = 1;
					break;
			}
		}

		// insertions - each 'I' in the cigar string counts once
		int idx = 0;
		while (0 <= idx) {
			// Each 'I' adds one variant however long the insertion is. For example "50M2I48M" adds
			// 1.
			idx = cigarString.indexOf('I', idx + 1);
			if (0 < idx) {
				variants++;
			}
		}

		return variants;
	}


	/**
	 * parse the cigar and details tag fields to calculate the edit distance
	 * @param cigarString
	 * @param mismatchDetailsTag
	 * @return edit distance
	 */
	public static int editDistanceFromCigarAndMDTag(final String cigarString, final String mismatchDetailsTag) {

		int distance = 0;
		// mismatches
		for (int i = 0; i < mismatchDetailsTag.length(); i++) {
			// Every mismatched base counts, and digits and '^' add nothing. Deleted bases after
			// '^' are letters too, so they are counted as well.
			switch (mismatchDetailsTag.charAt(i)) {
				case 'A':
				case 'C':
				case 'G':
				case 'T':
					distance++;
					break;
				default:
					break;
			}
		}

		// insertions - add the length read from the digits before each 'I'
		int idx = 0;
		while (0 <= idx) {
			// Reads the length backwards from the 'I', multiplying by 10 per digit. For "12I" that
			// is 2*1 + 1*10 = 12. So "40M3I57M" with MD "A10" gives 4. When indexOf returns -1 the
			// digit loop does not run and the outer loop ends.
			idx = cigarString.indexOf('I', idx + 1);
			int mul = 1;
			for (int i = idx - 1; i >= 0; i--) {
				char digit = cigarString.charAt(i);
				if (digit < '0' || digit > '9') {
					break;
				}
				distance += (digit - '0') * mul;
				mul *= 10;
			}
		}

		return distance;
	}

	/**
	 * run an alignment command
	 * @param alignerCommand
	 * @param fastqCommand
	 * @param localOutput
	 * @return ArrayList of the non-header output lines, or null on failure
	 */
	public static ArrayList<String> executeAligner(final String alignerCommand, final String fastqCommand,
												   final String localOutput) {
		ArrayList<String> samLines = null;

		try {
			String commandLine = alignerCommand + " " + fastqCommand;
			// Splits on single whitespace characters, so no argument may contain a space.
			String commands[] = commandLine.split("\\s");
			// The aligner's standard error goes straight to ours, so it can never fill a pipe
			// while its standard output is read here.
			Process p = new ProcessBuilder(commands).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String line;
			PrintWriter localsw = new PrintWriter(new File(localOutput));
			BufferedReader alignerOutput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			samLines = new ArrayList<String>();
			while ((line = alignerOutput.readLine()) != null) {
				localsw.println(line);
				// Lines starting with '@' are SAM header lines. They are still copied to
				// localOutput but left out of the returned list.
				if ('@' != line.charAt(0)) {
					samLines.add(line);
				}
			}
			localsw.close();
			BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((line = err.readLine()) != null) {
				System.err.println(line);
			}
			// A non-zero exit status turns the whole result into null, even if lines were read.
			if (0 != p.waitFor()) {
				samLines = null;
			}
			alignerOutput.close();
			err.close();
		} catch (IOException | InterruptedException e1) {
			System.out.println("executeAligner failed");
			e1.printStackTrace();
			samLines = null;
		}

		return samLines;
	}

	/** 
	 * Applies a Fast Hadamard Transform to the A, C, G and T indicator
	 * vectors of the sequence and to their combined magnitude.
	 * The sequence counts as a possible repeat if a single base
	 * dominates it, or if the combined magnitude has coefficients
	 * above 3*Sqrt(SumSq/n).
	 * 
	 * @param seq DNA sequence possibly containing a repeat
	 * @return boolean - true if a possible repeat. Prints the
	 * transformed values when debugging is on
	 */

	public static final boolean checkForRepeats(byte[] seq) {
		boolean answer = true; // Make logical match

		boolean doPrint = GenomicSequenceUtils.dbgUtils;
		int top, power = 1, i;
		// Finds the smallest power of two at least as long as seq, with power = log2(top). For
		// example, length 30 gives top 32 and power 5.
		for (top = 1, power = 0; top < seq.length; top *= 2, power++) ;

		int startPos = 0;

		// If top exceeds seq by more than a quarter, take the longest
		// power of 2 that fits into seq, centred in seq.
		if ((top - seq.length) > (top / 4)) {
			top = (top / 2);
			power = (power - 1);
			startPos = (seq.length - top) / 2;
		}
		int[][] matchCounts = new int[5][];
		// A, C, G, T indicators, then their combined magnitude
		for (int k = 0; k < 5; k++) {
			matchCounts[k] = new int[top];
		}
		for (i = 0; i < top && i + startPos < seq.length; i++) {

			int aNum = -1;
			// Only upper-case A, C, G and T set an indicator. Lower case and 'N' leave every row
			// at zero.
			switch ((char) seq[i + startPos]) {
				case 'A':
					aNum = 0;
					break;
				case 'C':
					aNum = 1;
					break;
				case 'G':
					aNum = 2;
					break;
				case 'T':
					aNum = 3;
					break;
			}
			if (0 <= aNum) {
				matchCounts[aNum][i] = 1;
			}
		}
		// FHT by rows
		for (int row = 0; row < 4; row++) {
			int step = top / 2;

			for (i = 0; i < power; i++) {
				for (int j = 0; j < (1 << i); j++) {
					int k = (2 * step) * j;
					for (int x = 0; x < step; x++) {
						int a = x + k, b = a + step;
						int c = matchCounts[row][a];
						int d = matchCounts[row][b];
						matchCounts[row][a] = c + d;
						matchCounts[row][b] = c - d;
					}
				}
				step >>= 1;
			}
		}

        double aveVal[] = new double[5];
        double aveSq[] = new double[5];
        double aveErr[] = new double[5];


        // Compute the combined magnitude for the 
        // zero coefficient.

        int maxShift = top;
        // A single base making up most of the sequence counts as a repeat.
        int tmp = matchCounts[0][0] + matchCounts[1][0] + matchCounts[2][0] + matchCounts[3][0];
        // This is 7/8 of the counted bases. For 32 bases, tmp is 28, so one base must occur at
        // least 29 times to flag a repeat.
        tmp = tmp - tmp / 8;
        answer = (matchCounts[0][0] > tmp || matchCounts[1][0] > tmp || matchCounts[2][0] > tmp || matchCounts[3][0] > tmp);

        double d = Math.sqrt(
                matchCounts[0][0] * matchCounts[0][0] + matchCounts[1][0] * matchCounts[1][0] +
                        matchCounts[2][0] * matchCounts[2][0] + matchCounts[3][0] * matchCounts[3][0]);
        matchCounts[4][0] = (int) (d + 0.5);

		// Coefficient 0 is left out of the sums and statistics, so only the non-constant terms are
		// tested.
		for (i = 1; i < maxShift; i++) {
			d = Math.sqrt(
					matchCounts[0][i] * matchCounts[0][i] + matchCounts[1][i] * matchCounts[1][i] +
							matchCounts[2][i] * matchCounts[2][i] + matchCounts[3][i] * matchCounts[3][i]);
			matchCounts[4][i] = (int) (d + 0.5);
			aveVal[0] += matchCounts[0][i];
			aveVal[1] += matchCounts[1][i];
			aveVal[2] += matchCounts[2][i];
			aveVal[3] += matchCounts[3][i];
			aveVal[4] += matchCounts[4][i];

			aveSq[0] += matchCounts[0][i] * matchCounts[0][i];
			aveSq[1] += matchCounts[1][i] * matchCounts[1][i];
			aveSq[2] += matchCounts[2][i] * matchCounts[2][i];
			aveSq[3] += matchCounts[3][i] * matchCounts[3][i];
			aveSq[4] += matchCounts[4][i] * matchCounts[4][i];
		}

		if (doPrint) {
			System.err.println(new String(seq));
		}

		for (i = 0; i < 5; i++) {
			// Divides by top, not top - 1, both for the mean and for the spread.
			aveErr[i] = Math.sqrt((aveSq[i] - aveVal[i] * aveVal[i] / maxShift) / maxShift);
		}

		for (i = 0; i < 5; i++) {
			int gt3SqErr = 0;
			int gt3Ave = 0;
			int maxVal = 0;
			double maxTest = 3 * Math.sqrt(aveSq[i] / maxShift);
			double maxTestMean = (aveVal[i] / maxShift) + 3 * aveErr[i];
			StringBuffer sb = (doPrint) ? new StringBuffer() : null;
			if (doPrint) {
				sb.append(((matchCounts[i][0] < 10 && matchCounts[i][0] >= 0) ? " " : "") +
						matchCounts[i][0] + " ");
			}
			for (int k = 1; k < maxShift; k++) {
				int l = Math.abs(matchCounts[i][k]);
				maxVal = l > maxVal ? l : maxVal;
				gt3SqErr += l > maxTest ? 1 : 0;
				gt3Ave += l > maxTestMean ? 1 : 0;
				if (doPrint) {
					sb.append(((matchCounts[i][k] < 10 && matchCounts[i][k] >= 0) ? " " : "") +
							matchCounts[i][k] + " ");
				}
			}
			// Only row 4, the combined magnitude, can add to the answer. The other rows and the
			// gt3Ave counts are only printed.
			answer = (4 == i ? answer || 0 < gt3SqErr : answer);
			if (doPrint) {
				if (0 < gt3SqErr) {
					System.err.print("\t** ");
				} else {
					System.err.print("\t   ");
				}
				System.err.println(sb.toString() + " 3*Sqrt(SumSq/n): " + ((int) (1000 * (maxTest) + 0.5)) / 1000.0 +
						" ave + 3*StdDev: " + ((int) (1000 * (maxTestMean) + 0.5)) / 1000.0 +
						" Outliers: " + gt3SqErr + "," + gt3Ave + "/" + maxVal);

			}
		}

		if (doPrint) {
			System.err.println();
		}

		// An empty seq gives top 1, no bases counted, and false.
		return answer;
	}

	/* Primarily debug code to stress checkForRepeat test (which is implemented
	 * using Fast Hadamard Transform).
	 */
	public static void main(String args[]) {
		GenomicSequenceUtils.dbgUtils = true;

		String repeat = "GTGTGTGTGTGTGTGTGTGTGTGTGTGTGTGT";
		boolean answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));
		repeat = "TTTTTTTTTTTTTTTTCTTTTTTGTTTTTTTT";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "GAGAGAGAGAGACAGACAGACAGACAGAGAGA";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "GTAAGGAGTTGTGCACTCTGGTTCAAGCAATC";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "ACGTACGTACGTACGTACGTACGTACGTACGT";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "GAGATTTTGTTTATGGCCAGTTTTGGGGCCAG";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "AAAAAAATAAAAAAAAACCCCCCCCCCCGCCC";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "ACGACGACGACGACGACGACGACGACGACGAC";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "AAAACAAAAAAAAAAAACCCCCCCCCCCCCCC";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "AACGTAACGTAACGTAACGTAACGTAACGT";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "AACGTAACGTAACGTAACGTAACGTAACGTAACGT";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));

		repeat = "GGCCACTTCCTACAGGAAGCCTCCCTGGATCTCACACACACACACACCCCGCTTCGTAACTGTGGGAAAT";
		answer = GenomicSequenceUtils.checkForRepeats(repeat.getBytes());
		System.err.println(repeat + (answer ? " ***" : ""));
	}

}
