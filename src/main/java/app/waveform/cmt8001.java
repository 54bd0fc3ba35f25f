/*
 * Reads PC-8001 cassette recordings, either in a GUI window or, when any dash option other than
 * -version or -help is given, as a one-shot command-line conversion. main parses the arguments,
 * picks a config file, prints a framed header and then chooses by file suffix. A .wav is either
 * filtered into a .mod.wav copy, or decoded into an .fsk text file that is then converted into
 * .cmt, .cas and .log files beside the input; an .fsk input skips the decoding step. Each step
 * reports through FskEditor, and failures travel as ReportException up to the public step methods,
 * which print them.
 */
package app.waveform;

import hal8999.cas.CasBuffer;
import hal8999.cas.CasUtil;
import hal8999.cas.ConversionLog;
import hal8999.cas.FskUtil;
import hal8999.cas.TapeDecoder;
import hal8999.cas.WavPulseInputStream;
import hal8999.cmt8001.ReaderFrame;
import hal8999.util.Log;
import hal8999.util.ReportException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class cmt8001 {
	public static final String VERSION = Log.versionTitle("7.0") +" (Ver. 7.0.0)";

	public static void main(final String[] args) {
		// Error output goes to the same stream as normal console output.
		System.setErr(System.out);
		File cfgFile = null;
		String wavFileName = null;
		boolean isNoGui = false;
		boolean isWav2Wav = false;
		final FskUtil.Options options = new FskUtil.Options();
		int abend = 500;
		String fskCode = "";
		boolean isShowVersion = false;
		boolean isHelp = false;
		for (int i = 0; i < args.length; i++) {
			// Any dash argument except -version and -help switches to command-line mode, even an
			// unknown one, which is reported without stopping the parse.
			if (args[i].startsWith("-")) {
				if (args[i].equals("-version")) {
					isShowVersion = true;
					continue;
				} else if (args[i].equals("-help")) {
					isHelp = true;
					continue;
				}
				isNoGui = true;
				if (args[i].equals("-w2w")) {
					isWav2Wav = true;
					continue;
				}
				// applyOption gets first chance at every option; -abend= and -fsk= are checked
				// only when it returns false, and Log.getInt falls back to the default of 500.
				if (options.applyOption(args[i])) continue;
				if (args[i].startsWith("-abend=")) {
					abend = Log.getInt(args[i], 500);
				} else if (args[i].startsWith("-fsk=")) {
					// Keeps the text after the five-character prefix, so "-fsk=A" gives "A".
					fskCode = args[i].substring(5);
				} else {
					Log.reportError(args[i], "Unknown Option");
				}
				continue;
			}
			try {
				// A name containing ".cfg" after its first character becomes the config and
				// anything else becomes the canonical input path; a later argument replaces an
				// earlier one.
				if (args[i].toLowerCase().lastIndexOf(".cfg") > 0) {
					cfgFile = new File(args[i]);
				} else {
					wavFileName = new File(args[i]).getCanonicalPath();
				}
			} catch (IOException e) {
				Log.logException(null, e);
			}
		}
		// Command-line mode without an input file shows help instead.
		if (isNoGui && wavFileName == null) {
			isHelp = true;
		}
		printHeader(isShowVersion);
		// The header is printed first so that -version can list library versions; -version and
		// -help both exit with status 1.
		if (isShowVersion || isHelp) {
			System.exit(1);
		}
		try {
			// Without an explicit config, _cmt8001.cfg is preferred, otherwise cmt8001.cfg is used
			// even if it cannot be read.
			if (cfgFile == null) {
				cfgFile = new File("_cmt8001.cfg").getCanonicalFile();
				if (!cfgFile.canRead()) {
					cfgFile = new File("cmt8001.cfg").getCanonicalFile();
				}
			}
		} catch (IOException e) {
			Log.logException(null, e);
		}
		int update;
		// A check result of 1 ends the program, and 0 is passed to the window as needUpdate.
		if ((update = Log.checkVersion("7.0")) == 1) {
			System.exit(1);
		}
		boolean needUpdate = update==0;
		if (isNoGui) {
			final File wavFile = new File(wavFileName);
			String suffix = wavFileName.toLowerCase();
			// ".wav" may appear anywhere after the first character, but ".fsk" must end the name.
			// A decode value of 1 decodes the WAV first, and 0 reads the FSK file directly.
			if (suffix.lastIndexOf(".wav") > 0) {
				if (isWav2Wav) {
					runWav2Wav(wavFile, options);
				} else {
					convertTape(wavFile, 1, options, abend, fskCode);
				}
			} else if (suffix.endsWith(".fsk")) {
				convertTape(wavFile, 0, options, abend, fskCode);
			} else {
				Log.reportError("Unknown Suffix", wavFileName);
			}
			// Exits with status 0 after any command-line run, so the window is never opened.
			System.exit(0);
		}
		final ReaderFrame frame = new ReaderFrame(new Config(cfgFile, wavFileName), needUpdate);
		frame.setVisible(true);
	}

	private static void printHeader(final boolean isShowVersion) {
		Log.initConsole();
		Log.println("+----------------------------------------------+");
		Log.println(Log.centerInFrame("cmt8001 - PC-8001 CassetteTape Reader", "|                                              |"));
		Log.println(Log.centerInFrame(VERSION, "|                                              |"));
		if (isShowVersion) {
			final String[] library = FskUtil.VERSIONS;
			// Indent for the library lines, computed from the free width of the 48-column frame
			// and the length of the version title.
			final int space = (48 -VERSION.length()) / 2 + Log.versionTitle("7.0").length() -13;
			Log.println(Log.placeInFrame("+ " +library[0], "|                                              |", space));
			for (int i = 1; i < library.length; i++) {
				Log.println(Log.placeInFrame("  " +library[i], "|                                              |", space));
			}
		}
		Log.println(Log.centerInFrame("Copyright (c)1998-2024 Example AUTHOR", "|                                              |"));
		Log.println("+----------------------------------------------+");
	}

	/**
	 * Builds a summary of the active filters; amplitude 1, lowPass 3 and highPass 0 give "Wav2Wav
	 * : -amp -lpf=3". The filtered audio goes to name.mod.wav.
	 */
	public static void runWav2Wav(final File wavFile, final FskUtil.Options options) {
		String commands = "Wav2Wav :";
		if (options.amplitude == 1) {
			commands += " -amp";
		}
		commands = commands +" -lpf=" +options.lowPass;
		if (options.highPass == 1) {
			commands += " -hpf";
		}
		try {
			final File modFile = new File(Log.replaceSuffix(wavFile.getPath(), ".mod.wav"));
			FskEditor.printFileInfo(commands, modFile, wavFile);
			FskEditor.printResult(writeWavStream(modFile, wavFile, options));
		} catch (ReportException r) {
			FskEditor.printError(r);
		}
	}

	/**
	 * Output names come from the original path, so a.wav yields a.fsk, then a.cmt, a.cas and
	 * a.log. A decoding error skips the conversion step.
	 */
	public static void convertTape(final File wavFile, final int decode, final FskUtil.Options option, final int abend, final String fskCode) {
		Log.println("\n\n================================================");
		try {
			File tapeFile = wavFile;
			String fileName = tapeFile.getPath();
			if (decode == 1) {
				final File fskFile = new File(Log.replaceSuffix(fileName, ".fsk"));
				FskEditor.printFileInfo(FskUtil.VERSIONS[1], fskFile, tapeFile);
				FskEditor.printResult(decodeFskFile(fskFile, tapeFile, option, abend));
				tapeFile = fskFile;
			}
			final File[] outputs = new File[] {
					new File(Log.replaceSuffix(fileName, ".cmt")), new File(Log.replaceSuffix(fileName, ".cas")),
					new File(Log.replaceSuffix(fileName, ".log")),
			};
			FskEditor.printFilesInfo(FskUtil.VERSIONS[2], outputs, tapeFile);
			FskEditor.printResult(runTapeConversion(outputs[2], outputs[1], outputs[0], false, tapeFile, fskCode));
		} catch (ReportException r) {
			FskEditor.printError(r);
		}
	}

	/**
	 * Overwrites modFile and returns an empty result text; a failure while closing is only logged.
	 */
	private static String writeWavStream(final File modFile, final File wavFile, final FskUtil.Options option) throws ReportException {
		BufferedOutputStream stream = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(modFile, false));
			WavPulseInputStream.convertWav(stream, wavFile, option);
			stream.flush();
		} catch (IOException e) {
			throw new ReportException("cmt8001", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e){
					Log.logException("cmt8001", e);
				}
			}
		}
		return "";
	}

	/**
	 * Writes the decoder's text output and returns its result message. When the decoder throws
	 * ReportException, the partly written .fsk file is deleted after it has been closed.
	 */
	private static String decodeFskFile(final File fskFile, final File wavFile, final FskUtil.Options option, final int abend) throws ReportException {
		BufferedWriter writer = null;
		boolean isError = false;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fskFile, false), "SJIS"));
			final String result = FskUtil.convertWav(writer, wavFile, option, abend);
			writer.flush();
			return result;
		} catch (IOException e) {
			throw new ReportException("cmt8001", e);
		} catch (ReportException r) {
			isError = true;
			throw r;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e){
					Log.logException("cmt8001", e);
				}
			}
			if (isError) {
				fskFile.delete();
			}
		}
	}

	/**
	 * Decodes the FSK file into a CasBuffer, with an optional log writer.
	 */
	private static String runTapeConversion(final File logFile, final File casFile, final File cmtFile, final boolean isBeta, final File fskFile, final String fskCode) throws ReportException {
		String message = null;
		String result = null;
		CasBuffer out = null;
		BufferedWriter writer = null;
		try {
			if (logFile != null) {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, false), "SJIS"));
			}
			out = new CasBuffer();
			TapeDecoder.logConversion(out, FskUtil.VERSIONS[2], casFile, cmtFile, false, fskFile);
			result = FskUtil.convertFsk(out, writer, true, fskFile, fskCode);
			TapeDecoder.logSeparator(out);
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			ReportException r = new ReportException("cmt8001", e);
			message = r.getMessage();
			throw r;
		} catch (ReportException r) {
			message = r.getMessage();
			throw r;
		} finally {
			// Runs on success and on failure: the error message is appended to the buffer, and the
			// .cmt and .cas files are still written from whatever was decoded.
			if (out != null) {
				out.close();
				if (message != null) {
					out.appendError(message);
				}
				if (cmtFile != null) {
					ConversionLog.write(cmtFile, out);
				}
				if (casFile != null) {
					CasUtil.save(casFile, out, cmtFile, null);
				}
			}
			if (writer != null) {
				try {
					// The log file also ends with the error message when one occurred.
					if (message != null) {
						writer.write(message +"\n");
					}
					writer.close();
				} catch (IOException e) {
					Log.logException("cmt8001", e);
				}
			}
		}
		return result;
	}

	private cmt8001() {
	}
}
