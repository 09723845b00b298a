/*
 * Turns command-line arguments into settings on an Inspector and on static fields of
 * LocatedSAMRecord, then reads an optional bed file and processes the input file into the output
 * name. Arguments from an environment variable are spliced in before parsing. With -V the settings
 * are echoed to standard output and to a ".tab" file beside the output. Unknown options exit with
 * status 10, an unreadable bed file with 1, and any IOException with 2.
 */
package com.telvizo.inspector;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class InspectorCmdLine {


	protected static final String usaMessage =
			"For Research Use Only. Not for use in diagnostic procedures.";

	protected static final String version =
			"(c) Example Genomics Corp. 2016-2019. Version: v1.03";

	/**
	 * Reads the current settings, so it is meaningful only after parsing; each argument is printed
	 * with a leading space, and the aligner line appears only when a command was set.
	 */
	public static 	void printOptions(PrintStream pstmOpts, String[] args, Inspector ins) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			sb.append(' ').append(args[i]);
		}
		pstmOpts.println("Command line: " + sb.toString());
		pstmOpts.println("Verbose (-V): " + (ins.isDbgOn() ? "ON" : "OFF"));
		pstmOpts.println("Max insert size (-I): " + ins.maxInsertSize);
		pstmOpts.println("Minimum # of read pairs covered (-m): " + ins.getHighThreshold());
		pstmOpts.println("Minimum # of read pairs (-U): " + ins.getLowThreshold());
		pstmOpts.println("Minimum # of bc duplicates per pair (-M) --disabled: " + ins.getnMinDuplicates());
		pstmOpts.println("Minimum Soft Clipped length (-O): " + LocatedSAMRecord.minOverHang);
		pstmOpts.println("Design padding (both sides) (-P): " + ins.getBedPadding());
		pstmOpts.println("Minimum break quality (-Q): " + ins.getMinQuality());
		pstmOpts.println("Maximimum break quality difference (-q): " + ins.getMaximumBreakQualityDifference());
		pstmOpts.println("SAM flagMask to discard record: " + ins.getFlagMask());
		pstmOpts.println("Minimum indel (-D): " + LocatedSAMRecord.minInDel);
		pstmOpts.println("Flanking Length (-F): " + LocatedSAMRecord.flankingLength);
		pstmOpts.println("# of duplicates SAM tag: " + ins.getnDuplicatesTag());
		pstmOpts.println("Read qualities SAM tag: " + ins.getReadQualitiesTag());

		if(null != ins.getAlignerCommandLine()) {
			pstmOpts.println("Alignment command: " + ins.getAlignerCommandLine());
		}
	}

	public static void main(String[] args) {
		PrintStream pstmOpts = null;
		String sourceName;
		String outputName;
		String bedFile = null;
		Inspector ins = new Inspector();
		String envArgs;
		int argIdx = 0;
		// Extra options from the environment are inserted before the first -l option
		if (null != (envArgs = System.getenv("AGILENT_STRUCT_INSP_ARGS"))) {
			// Each comma-separated piece becomes one argument, for example "-m5,-U3" gives "-m5"
			// and "-U3".
			String inspArgs[] = envArgs.split(",");
			String combine[] = new String[args.length + inspArgs.length];
			int c = 0;
			// Copies arguments up to the first one starting with "-l", so with args "-V -lbed in
			// out" and extra "-m5" the result is "-V -m5 -lbed in out"; without any "-l" the extra
			// arguments go at the end.
			for (int i = 0; i < args.length && !args[i].startsWith("-l"); i++) {
				combine[c++] = args[i];
				argIdx++;
			}
			for (int i = 0; i < inspArgs.length; i++, c++) {
				combine[c] = inspArgs[i];
			}
			for (int i = argIdx; i < args.length; i++) {
				combine[c++] = args[i];
			}
			argIdx = 0;
			args = combine;
		}

		for (argIdx = 0; argIdx < args.length; argIdx++) {
			// The first argument not starting with '-' ends the options; it and the one after are
			// the input and output names.
			if ('-' != args[argIdx].charAt(0)) {
				break;
			}

			char opt = args[argIdx].charAt(1);
			String optVal;
			// A value may be attached, as in "-m5", or be the next argument, as in "-m 5".
			if (2 < args[argIdx].length()) {
				optVal = args[argIdx].substring(2);
			} else {
				argIdx++;
				optVal = args[argIdx];
			}
			switch (opt) {
				case '@':
					ins.setDebugLimit(Integer.parseInt(optVal));
					break;
				case 'b':
				case 'l':
					bedFile = optVal;
					break;
				case 'm':
					ins.setHighThreshold(Integer.parseInt(optVal));
					break;
				case 'q':
					ins.setMaximumBreakQualityDifference(Integer.parseInt(optVal));
					break;
				case 'M':
					ins.setnMinDuplicates(Integer.parseInt(optVal));
					break;
				case 'O':
					LocatedSAMRecord.minOverHang = Integer.parseInt(optVal);
					break;
				case 'D':
					LocatedSAMRecord.minInDel = Integer.parseInt(optVal);
					break;
				case 'F':
					LocatedSAMRecord.flankingLength = Integer.parseInt(optVal);
					break;
				case 'I':
					ins.maxInsertSize = Integer.parseInt(optVal);
					break;
				case 'Q':
					ins.setMinQuality(Integer.parseInt(optVal));
					break;
				case 'U':
					ins.setLowThreshold(Integer.parseInt(optVal));
					break;
				case 'V':
					ins.setDbgOn(true);
					// -V takes no value
					argIdx--;
					break;
				case 'P':
					ins.setBedPadding(Integer.parseInt(optVal));
					break;
				case 'H':
					ins.dbgIntermediateFileName = optVal;
					break;
				case 'A':
					ins.setAlignerCommandLine(optVal);
					break;
				// '#' consumes a value and ignores it.
				case '#':
					break;
				default:
					System.err.println("Option -" + opt + " does not exist");
					System.exit(10);
			}
		}
		// Any -M value is replaced by 0 here, before the options are printed.
		ins.setnMinDuplicates(0);

		sourceName = args[argIdx];
		outputName = args[argIdx + 1];

		System.err.println(usaMessage);
		System.err.println(version);

		if (ins.isDbgOn()) {
			printOptions(System.out, args, ins);
		}
		try {
			if (ins.isDbgOn()) {
				// The options file is created only in verbose mode; otherwise pstmOpts stays null
				// and processBAMFile receives null.
				pstmOpts = new PrintStream(new File(outputName + ".tab"));
			}

			if (null != pstmOpts) {
				pstmOpts.println("Input file: " + sourceName + "  Befdile: " + bedFile + "  Output name: " + outputName);
				printOptions(pstmOpts, args, ins);
			}
			if (null != bedFile &&
					!ins.readCoveredBedFile(bedFile)) {
				System.err.println("Could not read " + bedFile);
				System.exit(1);
			}

			ins.processBAMFile(sourceName, outputName, pstmOpts);

		} catch (IOException eIo) {
			// This also catches failure to create the ".tab" file, yet it reports the source name.
			System.err.println("Could not read " + sourceName);
			System.exit(2);
		}
	}
}
