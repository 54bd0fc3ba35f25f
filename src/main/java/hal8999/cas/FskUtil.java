/*
 * Turns recorded tape audio into decoded data in two passes that share one text format. convertWav
 * reads a WAV file through a WavPulseInputStream pulse reader chosen by the phase option. Its
 * writeWavBits writes a tab-separated pulse file: a header line of sample rate, options and a
 * version tag, then one line per pulse holding a symbol (M, S, blank, noiz or long) and its width
 * in samples. convertFsk reads such a file back and takes frame formats from an FskCode built from
 * the -fsk option; parseFskLines then runs a state machine that rebuilds start, data, parity and
 * stop bits, writes bytes and mark, space and blank timing into a CasBuffer, and reports through a
 * LogPrinter or its file-writing FileLogger. Options and FileHeader parse the header line back,
 * and the small record classes (LogLine, Annotation, LineDump, Node and the two entry classes)
 * parse or format lines of log text.
 */
package hal8999.cas;

import hal8999.util.Log;
import hal8999.util.ReportException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * All work runs through static methods; the mutable state of a conversion lives in local variables
 * and in the objects passed in, such as the Options, the CasBuffer and the writer.
 */
public final class FskUtil {
    /**
     * Index 1 closes the header line written by writeWavBits, and FileHeader later recognises it
     * because it starts with Wav2Fsk; index 2 is printed at the head of each decode log.
     */
    public static final String[] VERSIONS = { "FskUtil : Version 7.b.2", "Wav2Fsk : Version 7.b.2", "Fsk2Cmt : Version 7.b.3" };

    /**
     * Amplitude thresholds compared with the reader's run length, one row per phase value 0 to 2.
     * writeWavBits uses column weak (0 or 1) as the normal level and column weak+2 as the lowered
     * level that takes over after 20 clean pulses. For phase 0 with weak off that is 24 normally
     * and 8 once lowered; with -weak it is 12 and 1. A pulse whose run length is below the current
     * level is written as a blank.
     */
    private static final int[][] DIVISORS = {
        { 0x18, 0xc, 0x8,  0x1 },
        { 0x18, 0xc, 0x8,  0x1 },
        { 0xc,  0x6, 0x4,  0x1 }
    };

    /**
     * Display names per frequency index; the array length of 5 is also the bound applyOption
     * enforces for -freq=, and parseFskLines puts the chosen name into the log title.
     */
    public static final String[] FREQ_NAMES = { "Kansas : 1200Hz / 2400Hz", "Kansas : 1800Hz / 3600Hz", "Kansas : 2400Hz / 4800Hz", "ORANGE : 500Hz / 1000Hz", "PulseW.: 2400Hz / 1200Hz" };

    /**
     * Symbols written for an accepted pulse, per frequency index: element 0 for pulses shorter
     * than the split width, element 1 for the rest. Index 4 swaps the pair, so short pulses come
     * out as S there while the other indexes write M for them.
     */
    private static String[][] SYMBOL_PAIRS = { { "M", "S" }, { "M", "S" }, { "M", "S" }, { "M", "S" }, { "S", "M" } };

    /**
     * Per frequency index and mark offset (mark+3, so -3..+3 maps to 0..6), three frequencies in
     * Hz that writeWavBits turns into pulse widths by dividing the sample rate by them: the
     * shortest accepted pulse, the short/long split and the shortest pulse rejected as long. At
     * 22050 Hz, index 0 with mark 0 is {4800,1620,800}, giving widths 5, 14 and 28 samples.
     * Positive marks lower the middle frequency and so widen the split; mark +3 uses 1260 Hz, a
     * split of 18 samples.
     */
    private static final float[][][] THRESHOLDS = {
        { { 4800F, 1800F,  800F }, { 4800F, 1740F,  800F }, { 4800F, 1680F,  800F }, { 4800F, 1620F,  800F }, { 4800F, 1500F,  800F }, { 4800F, 1380F,  800F }, { 4800F, 1260F, 800F } },
        { { 7200F, 2700F, 1200F }, { 7200F, 2610F, 1200F }, { 7200F, 2520F, 1200F }, { 7200F, 2430F, 1200F }, { 7200F, 2250F, 1200F }, { 7200F, 2070F, 1200F }, { 7200F, 1890F, 1200F } },
        { { 9600F, 3600F, 1600F }, { 9600F, 3480F, 1600F }, { 9600F, 3360F, 1600F }, { 9600F, 3240F, 1600F }, { 9600F, 3000F, 1600F }, { 9600F, 2760F, 1600F }, { 9600F, 2520F, 1600F } },
        { { 4000F,  750F,  300F }, { 4000F,  725F,  300F }, { 4000F,  700F,  300F }, { 4000F,  675F,  300F }, { 4000F,  625F,  300F }, { 4000F,  575F,  300F }, { 4000F,  525F,  300F } },
        { { 4800F, 1800F,  560F }, { 4800F, 1740F,  560F }, { 4800F, 1680F,  560F }, { 4800F, 1620F,  560F }, { 4800F, 1500F,  560F }, { 4800F, 1380F,  560F }, { 4800F, 1260F,  560F } }
    };
    /**
     * Row 0 holds the result labels that FileLogger writes into block labels and LogLine matches
     * later; row 1 the end labels of block footers. Both are indexed by the result codes
     * parseFskLines passes: 0 normal end, 1 end of input, 2 parity error, 3 stop-bit error, 4
     * blank, 5 error, 6 pass. Result 6 has no end label, so its footer carries no tag and
     * printResult prints none.
     */
    public static final String[][] MESSAGE_LABELS = {
        { "NormalEnd", "Warning:", "Warning:", "Warning:", "Warning:", "ABEND:", "Cancel:" },
        { "End", "End:EOF", "End:P.Err", "End:F.Err", "End:BLANK", "Error", null }
    };

    /**
     * Weight of one symbol per frequency index as {space, mark}. parseFskLines halves both in half
     * mode and multiplies them by symbol counts before the write helpers divide by 30. At index 0
     * an S weighs 120 and an M 60, which become 4 and 2 units after the division; the FRAME_TABLE
     * rows make a space bit and a mark bit weigh the same, for example 8*120 = 16*60 = 960.
     */
    private static final int[][] SAMPLE_LENGTHS = { { 0x78, 0x3c }, { 0x50, 0x28 }, { 0x3c, 0x1e }, { 0x120, 0x90 }, { 0x3c, 0x78 } };

    /**
     * Frame formats indexed by [frequency index][half mode 0 or 1][fsk code & 7]. The first three
     * entries are symbols per space bit, symbols per mark bit and a baud code that
     * CasBuffer.baudRate maps to a rate and that fills the low bits of formatCode. Eight-entry
     * rows switch on tolerant decoding: entries 3 and 4 are the longest space and mark glitches
     * ignored, entries 5 to 7 how far a start, space and mark bit may run short. Index 0, normal,
     * code 4 is {11,22,1,1,1,1,3,5}, so start bits need 10 spaces, zero bits 8 and one bits 17
     * marks.
     */
    private static final int[][][][] FRAME_TABLE = {
    { 
{ {   8,  16,  3 }, {   4,   8,  4 }, {   2,   4,  5 }, {   1,   2, 6 }, {  11,  22, 1, 1, 1, 1, 3, 5 }, {   8,  16,  3, 1, 1, 0, 1, 2 }, {   4,   8,  4, 1, 1, 0, 1, 2 }, {   2,   4,  5, 1, 1, 0, 0, 1 } },
{ { 0x10, 0x20,  3 }, {   8,  16,  4 }, {   4,   8,  5 }, {   2,   4,  6 }, {  22,  44, 1, 2, 2, 1, 4, 6 }, { 0x10, 0x20,  3, 1, 1, 0, 2, 4 }, {   8,  16,  4, 1, 1, 0, 2, 4 }, {   4,   8,  5, 1, 1, 0, 0, 1 } }
    },
    {
{ {  12,  24,  3 }, {   6,  12,  4 }, {   3,   6,  5 }, {   1,   2, 10 }, {   8,  16,  3, 2, 2, 1, 2, 3 }, {   6,  12,  4, 2, 2, 1, 2, 3 }, {   4,   8,  8, 1, 1, 0, 0, 1 }, {   3,   6,  5, 1, 1, 0, 0, 1 } },
{ { 0x18, 0x30,  3 }, {  12,  24,  4 }, {   6,  12,  5 }, {   2,   4, 10 }, { 0x10, 0x20,  3, 2, 2, 1, 2, 4 }, {  12,  24,  4, 2, 2, 1, 2, 4 }, {   8,  16,  8, 1, 1, 0, 0, 1 }, {   3,   6,  5, 1, 1, 0, 0, 1 } }
    },
    {
{ {   8,  16,  4 }, {   4,   8,  5 }, {   2,   4,  6 }, {   1,   2, 7 }, {  11,  22, 2, 1, 1, 1, 3, 5 }, {   8,  16,  4, 1, 1, 0, 1, 2 }, {   4,   8,  5, 1, 1, 0, 1, 2 }, {   2,   4,  6, 1, 1, 0, 0, 1 } },
{ { 0x10, 0x20,  4 }, {   8,  16,  5 }, {   4,   8,  6 }, {   2,   4, 7 }, {  22,  44, 2, 1, 2, 1, 3, 6 }, { 0x10, 0x20,  4, 1, 1, 0, 2, 4 }, {   8,  16,  5, 1, 1, 0, 2, 4 }, {   4,   8,  6, 1, 1, 0, 0, 1 } }
    },
    {
{ {   8,   8, 11 }, {   4,   4, 12 }, {   2,   2, 13 }, {   1,   1, 14 }, {   8,   8, 11, 1, 1, 1, 1, 3 }, {   4,   4, 12, 1, 1, 1, 1, 2 }, {   4,   4, 12, 1, 1, 0, 0, 1 }, {   2,   2, 13, 1, 1, 0, 0, 1 } },
{ { 0x10, 0x10, 11 }, {   8,   8, 12 }, {   4,   4, 13 }, {   2,   2, 14 }, { 0x10, 0x10, 11, 1, 2, 1, 2, 6 }, {   8,   8, 12, 1, 2, 1, 2, 4 }, {   8,   8, 12, 1, 1, 0, 0, 1 }, {   4,   4, 13, 1, 1, 0, 0, 1 } }
    },
    {
{ {   8,   8,  4 }, {   4,   4,  5 }, {   2,   2,  6 }, {   1,   1, 7 }, { 0x10, 0x10,  3, 1, 1, 1, 1, 3 }, {   8,   8,  4, 1, 1, 0, 0, 1 }, {   4,   4,  5, 1, 1, 0, 0, 1 }, {   2,   2,  6, 1, 1, 0, 0, 1 } },
{ { 0x10, 0x10,  4 }, {   8,   8,  5 }, {   4,   4,  6 }, {   2,   2, 7 }, { 0x20, 0x20,  3, 1, 2, 1, 2, 6 }, { 0x10, 0x10,  4, 1, 1, 0, 0, 1 }, {   8,   8,  5, 1, 1, 0, 0, 1 }, {   4,   4,  6, 1, 1, 0, 0, 1 } }
    }
    };

    /**
     * Converts one WAV file into the pulse text format. The file must be non-empty; the phase
     * option picks the pulse reader and writeWavBits does the rest. IOExceptions become
     * ReportExceptions, and a ReportException from the reader or the writer is rethrown with the
     * file attached. The return value is null when the conversion completes.
     */
    public static String convertWav(BufferedWriter writer, File file, Options options, int limit) throws ReportException {
        // Checked before the file is opened, so an empty file does not reach the pulse reader.
        if(file.length() == 0L)
            throw new ReportException("FskUtil", "No Data", file);
        Log.println("\n------------------------------------------------");
        WavPulseInputStream.PulseRunReader pulseReader = null;
        FileInputStream stream = null;
        try {
            // The FileInputStream is assigned inside the expression so that the finally block has
            // it to close even when the WavPulseInputStream constructor throws.
            WavPulseInputStream input = new WavPulseInputStream(new BufferedInputStream(stream = new FileInputStream(file)), options);
            switch(options.phase) {
            case 1:
                pulseReader = new WavPulseInputStream.NegativePulseReader(input);
                break;

            case 2:
                pulseReader = new WavPulseInputStream.PositivePulseReader(input);
                break;

            // Phase 0 and any value other than 1 or 2 use the single-pulse reader.
            default:
                pulseReader = new WavPulseInputStream.SinglePulseReader(input);
                break;
            }
            writeWavBits(writer, pulseReader, options, limit);
        }
        catch(IOException e) {
            throw new ReportException("FskUtil", e);
        }
        catch(ReportException e) {
            throw new ReportException(e, file);
        }
        finally {
            // The file is closed on every path, also when its header is refused. A failing close
            // is only logged, so it does not replace an exception already thrown.
            if(stream != null)
                try {
                    stream.close();
                }
                catch(IOException e) {
                    Log.error("FskUtil", e);
                }
        }
        return null;
    }

    /**
     * Writes the header line, then turns each pulse from the reader into one text line until the
     * reader reports the end. Widths come from THRESHOLDS and amplitude levels from DIVISORS.
     * Rejected pulses lower nothing themselves; the first good pulse after them counts as a
     * recovery, and limit recoveries before a run of 20 clean pulses resets the count abort the
     * conversion.
     */
    private static String writeWavBits(BufferedWriter writer, WavPulseInputStream.PulseRunReader pulseReader, Options options, int limit) throws IOException, ReportException {
        Log.print("\nWav2Fsk:option = ");
        int sampleRate = pulseReader.getSampleRate();
        Log.print(new StringBuffer().append(sampleRate).append("Hz").toString());
        // The sample rate is the first field and has no leading tab; every later field starts with
        // a tab, which is the layout the StringTokenizers in parseFskLines and FileHeader split
        // on.
        writer.write(new StringBuffer().append(sampleRate).toString());
        if(options.freqIndex != 0) {
            Log.print(new StringBuffer(" -freq=").append(options.freqIndex).toString());
            writer.write(new StringBuffer("\t-freq=").append(options.freqIndex).toString());
        }
        // -amp and -hpf go only to the file, not to the console log, and -lpf is written whatever
        // its value.
        if(options.amplitude == 1)
            writer.write("\t-amp");
        writer.write(new StringBuffer("\t-lpf=").append(options.lowPass).toString());
        if(options.highPass == 1)
            writer.write("\t-hpf");
        // mark indexes THRESHOLDS as mark+3, so it is clamped to -3..+3 here, and the clamped
        // value is stored back into options, where the caller sees it afterwards.
        if(options.mark > 0) {
            if(options.mark > 3)
                options.mark = 3;
            Log.print(new StringBuffer(" -mark=+").append(options.mark).toString());
            writer.write(new StringBuffer("\t-mark=+").append(options.mark).toString());
        } else
        if(options.mark < 0) {
            if(options.mark < -3)
                options.mark = -3;
            Log.print(new StringBuffer(" -mark=").append(options.mark).toString());
            writer.write(new StringBuffer("\t-mark=").append(options.mark).toString());
        }
        if(options.phase == 2)
            Log.print(" (HalfMode)");
        // The phase is written whatever its value; parseFskLines reads -phase=2 back as half mode.
        writer.write(new StringBuffer("\t-phase=").append(options.phase).toString());
        if(options.weak == 1) {
            Log.print(" -weak");
            writer.write("\t-weak");
        }
        writer.write(new StringBuffer("\t").append(VERSIONS[1]).toString());
        Log.print('\n');
        // Character 10 is the newline that ends the header line.
        writer.write(10);
        int weak = options.weak;
        // normalLevel is the amplitude threshold used at the start and after each rejected pulse;
        // weakLevel, two columns further on, replaces it after 20 clean pulses. With phase 0 and
        // weak 1 these are 12 and 1.
        int normalLevel = DIVISORS[options.phase][weak];
        int weakLevel = DIVISORS[options.phase][weak + 2];
        int level = normalLevel;
        // With 22050 Hz, freqIndex 0 and mark 0 the row is {4800,1620,800}; 22050/4800 = 4.59
        // rounds to minPulse 5, 13.61 to markLimit 14 and 27.56 to maxPulse 28.
        float[] limits = THRESHOLDS[options.freqIndex][options.mark + 3];
        int minPulse = Math.round(sampleRate / limits[0]);
        int markLimit = Math.round(sampleRate / limits[1]);
        int maxPulse = Math.round(sampleRate / limits[2]);
        // Phase 2 widths are halved. Index 0 shifts, which rounds down, while the other indexes
        // round half up: from 5, 14 and 28 the shift gives 2, 7 and 14, whereas rounding would
        // turn the 5 into 3.
        if(options.phase == 2) {
            if(options.freqIndex == 0) {
                minPulse >>= 1;
                markLimit >>= 1;
                maxPulse >>= 1;
            } else {
                minPulse = Math.round(minPulse / 2.0F);
                markLimit = Math.round(markLimit / 2.0F);
                maxPulse = Math.round(maxPulse / 2.0F);
            }
        }
        String[] symbols = SYMBOL_PAIRS[options.freqIndex];
        String shortSymbol = symbols[0];
        String longSymbol = symbols[1];
        // The frame length divides the progress percentage below, so a zero length stops the
        // conversion here.
        long frameLength = pulseReader.getFrameLength();
        if(frameLength == 0L)
            throw new ReportException("FskUtil", "No Data");
        long nextProgress = 0L;
        int pulse = 0;
        int pulseNumber = 1;
        long position = 0L;
        int errorCount = 0;
        int goodCount = 0;
        boolean recovering = false;
        while(true) {
            // position holds the first sample of the pulse about to be read, because the previous
            // pulse is added only now. Progress is logged in 5 percent steps: with a frame length
            // of 1,000,000 the first pass logs 0% and sets the next report at 50,000 samples.
            if((position += pulse) >= nextProgress) {
                int percent = (int)(position * 100L / frameLength);
                Log.status(1, new StringBuffer().append(percent).append("%").toString(), false);
                nextProgress = frameLength * (percent + 5) / 100L;
            }
            // Zero or a negative value ends the stream; a negative value carries a final silence
            // of -pulse samples, written as a blank line before returning.
            if((pulse = pulseReader.read()) <= 0) {
                if(pulse != 0) {
                    writer.write("blank");
                    writer.write(new StringBuffer("\t").append(-pulse).append("\n").toString());
                }
                Log.println("=========================================== [OK]");
                return null;
            }
            // The run length is the reader's amplitude measure for this pulse; it is compared with
            // the current level below and, for accepted pulses, with normalLevel.
            int runLength = pulseReader.getRunLength();
            pulseNumber++;
            // The checks run in a fixed order: low amplitude, then too short, then too long. Each
            // reject writes its label with the width, restores the normal level and makes the next
            // good pulse a recovery.
            if(runLength < level) {
                writer.write("blank");
                writer.write(new StringBuffer("\t").append(pulse).append("\n").toString());
                level = normalLevel;
                recovering = true;
                continue;
            }
            if(pulse < minPulse) {
                writer.write("noiz");
                writer.write(new StringBuffer("\t").append(pulse).append("\n").toString());
                level = normalLevel;
                recovering = true;
                continue;
            }
            if(pulse >= maxPulse) {
                writer.write("long");
                writer.write(new StringBuffer("\t").append(pulse).append("\n").toString());
                level = normalLevel;
                recovering = true;
                continue;
            }
            // With the widths above, a 10-sample pulse is under markLimit 14 and is written as M
            // at index 0, while a 20-sample pulse is written as S.
            writer.write(pulse < markLimit ? shortSymbol : longSymbol);
            writer.write(new StringBuffer("\t").append(pulse).toString());
            // A pulse accepted only because the level has dropped to weakLevel is annotated as
            // [runLength@position] and logged at debug level.
            if(runLength < normalLevel) {
                Log.debug("weak", new StringBuffer("amp=").append(runLength).append("\t").append(pulseNumber).append(",").append(position).append(",").append(pulse).toString());
                writer.write(new StringBuffer("\t[").append(runLength).append("@").append(position).append("]").toString());
            }
            writer.write(10);
            // The first accepted pulse after one or more rejects counts as one error, however many
            // rejects came before it. When the count reaches limit, the last sample of this pulse
            // is logged (position + pulse - 1, since position is still its start) and the
            // conversion fails.
            if(recovering) {
                if(++errorCount == limit) {
                    Log.println(new StringBuffer().append(position + pulse - 1L).append("sample").toString());
                    throw new ReportException("FskUtil", "Unexpected Waveform", new StringBuffer("(").append(limit).append("over)").toString());
                }
                // A recovery restarts the clean count, so the level stays normal until 20 more
                // good pulses arrive.
                goodCount = 0;
                recovering = false;
                continue;
            }
            // after 20 clean pulses the weaker level threshold applies
            if(++goodCount == 20) {
                // This fires once per clean run: goodCount keeps growing past 20 until the next
                // recovery resets it, and the error count is cleared at the same moment.
                level = weakLevel;
                errorCount = 0;
            }
        }
    }

    /**
     * Decodes a pulse text file into the CasBuffer. The file must be non-empty and fskOption must
     * parse as an FskCode before anything is opened; a malformed number in it becomes a
     * ReportException. The log goes to the console only when writer is null, or also to the writer
     * through FileLogger. The result is the value of parseFskLines.
     */
    public static String convertFsk(CasBuffer casBuffer, BufferedWriter writer, boolean verbose, File file, String fskOption) throws ReportException {
        if(file.length() == 0L)
            throw new ReportException("FskUtil", "No Data", file);
        FskCode fskCode;
        try {
            fskCode = new FskCode(fskOption);
        }
        catch(NumberFormatException e) {
            throw new ReportException("FskUtil", e);
        }
        String parentDir = file.getParent();
        // With file a.fsk and option 9A this is *FSK, tab, a.fsk, tab, -fsk=9A, tab, //;
        // parseFskLines takes a.fsk back out for the title and cuts the last three characters (the
        // tab and //) to get the option line -fsk=9A.
        String header = new StringBuffer("*FSK\t").append(file.getName()).append("\t-fsk=").append(fskOption).append("\t//").toString();
        BufferedReader reader = null;
        String result;
        try {
            // Read with the SJIS charset, the same one FileHeader and readFskOption use.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
            LogPrinter printer;
            // A plain LogPrinter writes no file and echoes block results to the console when
            // verbose is set (fatal results even without it); FileLogger also builds the detailed
            // per-symbol log in the writer.
            if(writer == null)
                printer = new LogPrinter(verbose);
            else
                printer = new FileLogger(verbose, writer);
            printer.writeln("##================================================");
            printer.writeln(new StringBuffer("##  ").append(VERSIONS[2]).toString());
            printer.writeln("##================================================");
            result = parseFskLines(casBuffer, printer, verbose, reader, fskCode, header, parentDir);
            printer.write(new StringBuffer("EOF(").append(file.getPath()).append(")\n").toString());
        }
        catch(IOException e) {
            throw new ReportException("FskUtil", e, file);
        }
        catch(ReportException e) {
            throw new ReportException(e, file);
        }
        finally {
            // Runs after success and after any exception from the try block, including failures
            // while opening the reader.
            casBuffer.close();
            if(reader != null)
                try {
                    reader.close();
                }
                catch(IOException e) {
                    Log.error("FskUtil", e);
                }
        }
        return result;
    }

    /**
     * The decoding state machine. state -1 loads the next frame format and falls straight into
     * state 0, which flushes timing to the CasBuffer while looking for a leader and a start bit;
     * state 1 assembles the bits of one frame, and state 2 waits between frames for the next start
     * bit or for the gap that ends a block. spaceCount, markCount, blankSamples and leaderFound
     * carry over between states, while spaceRun and markRun restart at zero each time the outer
     * loop continues. The loop ends when input runs out in state 0 or 2.
     */
    private static String parseFskLines(CasBuffer casBuffer, LogPrinter printer, boolean verbose, BufferedReader reader, FskCode fskCode, String header, String parentDir) throws IOException, ReportException {
        if(verbose)
            Log.print('\n');
        // Defaults kept when the header line has no tokens: 22050 Hz, frequency index 0 and no
        // half mode.
        int sampleRate = 22050;
        int freqIndex = 0;
        int halfMode = 0;
        int dataBits = 0;
        boolean parity = false;
        int parityCheck = 0;
        int lastBit = 0;
        int frameBits = 0;
        int lastBitMask = 0;
        int parityMask = 0;
        int dataMask = 0;
        int baud = 600;
        int spacesPerBit = 0;
        int marksPerBit = 0;
        int leaderMarks = 0;
        int gapMarks = 0;
        int formatCode = 0;
        int byteLimit = 0;
        boolean leaderAfterLimit = false;
        int zeroFrameSpaces = 0;
        int spaceBitSamples = 0;
        int markBitSamples = 0;
        int shortSpaces = 0;
        int shortMarks = 0;
        int minStartSpaces = 0;
        int minBitSpaces = 0;
        int minBitMarks = 0;
        int tolerant = 0;
        int blockNumber = 0;
        // byteCount counts the bytes of the current block; while it is 0 the decoder is inside the
        // first frame, where a bad bit is treated as a false start and not thrown.
        int byteCount = 0;
        // lineNumber starts at 1 for the header line; samplePos becomes the first sample of the
        // current line by adding up the lengths of the lines before it.
        int lineNumber = 1;
        int samplePos = 0;
        int sampleLen = 0;
        // Starting at -1 makes the first pass load a frame format before any symbol is read.
        int state = -1;
        int blankSamples = 0;
        int spaceCount = 0;
        int markCount = 0;
        int parityValue = -1;
        boolean parityError = false;
        boolean leaderFound = false;
        int idleSpaces = 0;
        int gapMarkRun = 0;
        boolean blankMode = false;
        int syncErrors = 0;
        // Scratch buffers from TapeDecoder; row 0 collects the bytes of the current block, up to
        // its length, for decodeFormat, while later bytes still go to the CasBuffer.
        int[][] blockBuffers = TapeDecoder.newDecodeState();
        int[] blockData = blockBuffers[0];
        int dataLength = 0;
        String line = "";
        try {
            line = reader.readLine();
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            // Only -x2, -freq=, HalfMode and -phase=2 matter here; other header tokens are
            // skipped. A later token overrides an earlier one, so -x2 followed by -freq=0 ends
            // with index 0.
            if(tokenizer.hasMoreTokens()) {
                sampleRate = Integer.parseInt(tokenizer.nextToken());
                while(tokenizer.hasMoreTokens()) {
                    String option = tokenizer.nextToken();
                    if(option.equals("-x2")) {
                        freqIndex = 2;
                        continue;
                    }
                    if(option.startsWith("-freq=")) {
                        freqIndex = Log.getInt(option, 0);
                        continue;
                    }
                    if(option.equals("HalfMode")) {
                        halfMode = 1;
                        continue;
                    }
                    if(option.equals("-phase=2"))
                        halfMode = 1;
                }
            }
            // At index 0 an S symbol weighs 120 and an M 60; half mode makes that 60 and 30.
            int spaceSamples = SAMPLE_LENGTHS[freqIndex][0];
            int markSamples = SAMPLE_LENGTHS[freqIndex][1];
            if(halfMode != 0) {
                spaceSamples >>>= 1;
                markSamples >>>= 1;
            }
            // One tenth of a second of samples, 2205 at 22050 Hz; a blank line shorter than this,
            // or any non-blank item reaching the blank branch, switches on blankMode.
            int minBlank = sampleRate * 480 / 4800;
            int optionIndex = header.indexOf("-fsk=");
            String title = new StringBuffer().append(header.substring(header.indexOf("*FSK\t") + 5, optionIndex - 1)).append(" : ").append(sampleRate).append("Hz <").append(FREQ_NAMES[freqIndex]).append(halfMode != 0 ? "> (HalfMode)" : ">").toString();
            printer.writeln(title);
            if(verbose)
                Log.println("------------------------------------------------");
            if(verbose)
                Log.println(title);
            String optionText = header.substring(optionIndex, header.length() - 3);
            printer.writeln(optionText);
            if(verbose)
                Log.println(optionText);
            // symbols is the first field of the current line, read as a comma-separated list, and
            // commaIndex is the comma before the next item (-1 for the first). The empty start
            // makes the first read fetch a line. Each item contributes only its first character,
            // so a line whose field is M,m yields M and then m before the next line is read.
            String symbols = "";
            char symbol = ' ';
            int commaIndex = -1;
            // override, set by a /x item, replaces every later symbol except - until another /
            // item changes it, and an item that is only / clears it; it persists across lines and
            // across states.
            char override = '\0';
            stateLoop:
            while(true) {
                int markRun = 0;
                int spaceRun = 0;
                switch(state) {
                case -1: {
                    // start of a new block: load the next frame format
                    blockNumber = fskCode.next();
                    int code = fskCode.currentCode;
                    // Code bits: 0x20 turns parity on, 0x40 makes a parity mismatch end the block,
                    // 0x18 picks 5 to 8 data bits and 0x07 the FRAME_TABLE row. The default code
                    // 9A has parity off, 8 data bits and row 2, which at index 0 in normal mode is
                    // {2,4,5}: 2 space symbols or 4 mark symbols per bit.
                    parity = (code & 0x20) == 32;
                    parityCheck = (code & 0x40) == 64 ? 1 : 0;
                    int formatBits;
                    // formatBits encodes the data-bit choice in bits 5 and 6 of formatCode, 96 for
                    // 5 bits down to 0 for 8 bits.
                    switch(code & 0x18) {
                    case 0:
                        dataBits = 5;
                        formatBits = 96;
                        break;

                    case 8:
                        dataBits = 6;
                        formatBits = 64;
                        break;

                    case 16:
                        dataBits = 7;
                        formatBits = 32;
                        break;

                    default:
                        dataBits = 8;
                        formatBits = 0;
                        break;
                    }
                    // For 8 data bits without parity: lastBit 7, frameBits 8, lastBitMask 0x80,
                    // parityMask 0x100 and dataMask 0xFF. The parity bit is stored just above the
                    // data, so dataMask strips it when a byte is stored.
                    lastBit = dataBits - 1;
                    frameBits = dataBits + (parity ? 1 : 0);
                    lastBitMask = 1 << lastBit;
                    parityMask = 1 << dataBits;
                    dataMask = (1 << dataBits) - 1;
                    int[] frame = FRAME_TABLE[freqIndex][halfMode != 0 ? 1 : 0][code & 7];
                    spacesPerBit = frame[0];
                    marksPerBit = frame[1];
                    formatCode = formatBits | frame[2];
                    baud = CasBuffer.baudRate(frame[2]);
                    // Only eight-entry rows turn on the tolerant rules, and the short and minimum
                    // values below are read only while tolerant is set.
                    tolerant = frame.length > 4 ? 1 : 0;
                    if(tolerant != 0) {
                        shortSpaces = frame[3];
                        shortMarks = frame[4];
                        minStartSpaces = spacesPerBit - frame[5];
                        minBitSpaces = spacesPerBit - frame[6];
                        minBitMarks = marksPerBit - frame[7];
                    }
                    // A leader is 12 bit lengths of marks and a block-ending gap 8; with 4 marks
                    // per bit that is 48 and 32 symbols. zeroFrameSpaces is a start bit plus a
                    // whole frame of zero bits, 18 symbols for code 9A.
                    leaderMarks = marksPerBit * 12;
                    gapMarks = marksPerBit << 3;
                    zeroFrameSpaces = (frameBits + 1) * spacesPerBit;
                    // The weight of one space bit and one mark bit; for code 9A at index 0 both
                    // are 240, 2*120 and 4*60.
                    spaceBitSamples = spacesPerBit * spaceSamples;
                    markBitSamples = marksPerBit * markSamples;
                    String label = fskCode.description;
                    // One * marks a tolerant row; a second one marks a row that also lets start or
                    // space bits run short.
                    if(tolerant != 0) {
                        label = new StringBuffer().append(label).append("*").toString();
                        if(frame[5] + frame[6] != 0)
                            label = new StringBuffer().append(label).append("*").toString();
                    }
                    String description = new StringBuffer().append(label).append(baud).append("baud").toString();
                    if(dataBits != 8)
                        description = new StringBuffer().append(description).append(" ").append(dataBits).append("bit").toString();
                    if(parity)
                        description = new StringBuffer().append(description).append(" <P").append(parityCheck != 0 ? "+CHK>" : ">").toString();
                    // The byte limit comes from the count list by block counter, so the first
                    // block uses the first entry. A zero or missing entry means no limit, because
                    // the incremented byteCount tested below is at least 1 and so cannot equal 0.
                    if((byteLimit = fskCode.counts != null && fskCode.counter <= fskCode.counts.length ? fskCode.counts[fskCode.counter - 1] : 0) > 0)
                        description = new StringBuffer().append(description).append(" ").append(byteLimit).append("byte").toString();
                    // A negative entry in the count list sets this flag; a block that ends by
                    // reaching its limit then lets the next block start without a new leader.
                    leaderAfterLimit = fskCode.parityFlags != null && fskCode.counter <= fskCode.parityFlags.length ? fskCode.parityFlags[fskCode.counter - 1] : false;
                    printer.writeln("==================================================");
                    printer.writeln(description);
                    printer.writeln("==================================================");
                    if(verbose) {
                        Log.println("================================================");
                        Log.println(description);
                        Log.println("================================================");
                    }
                    // Marks counted before this block, such as the 32-symbol gap carried from
                    // state 2, count toward the leader, so 16 more marks complete a 48-symbol
                    // leader.
                    if(markCount >= leaderMarks)
                        leaderFound = true;
                    // With blankMode and the sync error count cleared, control falls through into
                    // state 0.
                    blankMode = false;
                    syncErrors = 0;
                }
                case 0: {
                    // searching for the leader and the first start bit
                    int blankRun = 0;
                    while(true) {
                        // At the end of the input the pending run is flushed, spaces first, else
                        // marks, else blank time, and the outer switch then ends the loop.
                        if((commaIndex = symbols.indexOf(',', commaIndex + 1)) == -1) {
                            if((line = reader.readLine()) == null) {
                                if(spaceCount > 0) {
                                    writeSpaceSamples(casBuffer, spaceCount * spaceSamples, blankMode, 480);
                                    if(spaceRun > 0)
                                        printer.skipSpace(spaceRun);
                                    break;
                                }
                                if(markCount > 0) {
                                    writeMarkSamples(casBuffer, markCount * markSamples, blankMode, 480);
                                    if(markRun > 0)
                                        printer.skipMark(markRun);
                                    break;
                                }
                                if(blankSamples > 0) {
                                    writeDuration(casBuffer, blankSamples, sampleRate);
                                    if(blankRun > 0)
                                        printer.skipData(blankRun);
                                }
                                break;
                            }
                            // samplePos moves to the start of the new line by adding the previous
                            // line's length; a missing or non-numeric second field raises the
                            // exception handled at the end of the method.
                            lineNumber++;
                            samplePos += sampleLen;
                            StringTokenizer lineTokens = new StringTokenizer(line, "\t");
                            symbols = lineTokens.nextToken();
                            sampleLen = Integer.parseInt(lineTokens.nextToken());
                        }
                        // A / item only changes the override and is marked as edited in the log;
                        // it is not a symbol.
                        if((symbol = symbols.charAt(commaIndex + 1)) == '/') {
                            override = getFlagChar(symbols, commaIndex + 2);
                            printer.markLine(lineNumber);
                            continue;
                        }
                        if(override != '\0' && symbol != '-')
                            symbol = override;
                        // An s item that spells skip counts as blank time, not as a space.
                        if(symbol == 's' && symbols.startsWith("skip", commaIndex + 1))
                            symbol = 'b';
                        // 'M' or 'm'
                        if((symbol & 0xdf) == 77) {
                            // A mark ends a pending space run. A run shorter than one bit switches
                            // on blankMode. Three cases take the run plus this mark as a frame
                            // start without waiting further, each entering state 1 with markCount
                            // 1, so this mark is the first mark of bit 0.
                            if(spaceCount > 0) {
                                if(spaceCount < spacesPerBit)
                                    blankMode = true;
                                // For the format whose baud rate is 300, exactly one bit of spaces
                                // is taken as a start bit, with or without a leader.
                                if(spaceCount == spacesPerBit && baud == 300) {
                                    printer.startBlock(blockNumber, lineNumber, samplePos, sampleLen);
                                    printer.write(" | 0:");
                                    if(symbol == 'm')
                                        printer.markLine(lineNumber);
                                    state = 1;
                                    markCount = 1;
                                    byteCount = 0;
                                    parityValue = -1;
                                    parityError = false;
                                    continue stateLoop;
                                }
                                // At 1200 baud with 8 bits and no parity, a run exactly as long as
                                // a start bit plus an all-zero frame is read as the byte 00; state
                                // 1 then starts at the stop bit, since with 2 spaces per bit
                                // (18-2)/2 = 8.
                                if(spaceCount == zeroFrameSpaces && baud == 1200 && dataBits == 8 && !parity) {
                                    printer.startBlock(blockNumber, lineNumber, samplePos, sampleLen);
                                    printer.write(" | 0:00000000:");
                                    printer.setPosition(lineNumber, samplePos);
                                    if(symbol == 'm')
                                        printer.markLine(lineNumber);
                                    state = 1;
                                    markCount = 1;
                                    byteCount = 0;
                                    parityValue = -1;
                                    parityError = false;
                                    continue stateLoop;
                                }
                                // Tolerant rows accept a start bit up to frame[5] symbols short,
                                // but only after a leader.
                                if(leaderFound && tolerant != 0 && spaceCount < spacesPerBit && spaceCount >= minStartSpaces) {
                                    printer.startBlock(blockNumber, lineNumber, samplePos, sampleLen);
                                    printer.write(" | @:");
                                    if(symbol == 'm')
                                        printer.markLine(lineNumber);
                                    state = 1;
                                    markCount = 1;
                                    byteCount = 0;
                                    parityValue = -1;
                                    parityError = false;
                                    continue stateLoop;
                                }
                                // No frame start: the spaces are written out, as blank time while
                                // blankMode is on and the run is under 480 units, and
                                // writeSpaceSamples returns the blankMode to keep. A run seen in
                                // this pass also drops any leader.
                                blankMode = writeSpaceSamples(casBuffer, spaceCount * spaceSamples, blankMode, 480);
                                spaceCount = 0;
                                if(spaceRun > 0) {
                                    printer.skipSpace(spaceRun);
                                    spaceRun = 0;
                                    if(leaderFound) {
                                        leaderFound = false;
                                        idleSpaces = 0;
                                    }
                                }
                            } else
                            if(blankSamples > 0) {
                                writeDuration(casBuffer, blankSamples, sampleRate);
                                blankSamples = 0;
                                if(blankRun > 0) {
                                    printer.skipData(blankRun);
                                    blankRun = 0;
                                }
                            }
                            if(symbol == 'm')
                                printer.markLine(lineNumber);
                            // setLineStart records the sample offset where this mark run began,
                            // which FileLogger prints in front of the skip line.
                            if(markRun == 0)
                                printer.setLineStart(lineNumber, samplePos);
                            markRun++;
                            markCount++;
                            // A leader is either markCount reaching leaderMarks or a first mark
                            // after at least leaderMarks idle spaces; with 4 marks per bit both
                            // need 48 symbols.
                            if(idleSpaces >= leaderMarks && markRun == 1 || markCount == leaderMarks)
                                leaderFound = true;
                            idleSpaces = 0;
                            continue;
                        }
                        // 'S' or 's'
                        if((symbol & 0xdf) == 83) {
                            if(markCount > 0) {
                                if(markCount < marksPerBit)
                                    blankMode = true;
                                // More than 100 mark runs ending in a space while searching, with
                                // no blank, noise or long item between them, stop the decode with
                                // Sync Error.
                                if(++syncErrors > 100) {
                                    if(markRun > 0)
                                        printer.skipMark(markRun);
                                    String error = new StringBuffer("Error : ").append(describeSettings(baud, dataBits, parity)).append("\nSample(").append(samplePos).append("-)").toString();
                                    throw new ReportException("FskUtil", "Sync Error", error);
                                }
                                blankMode = writeMarkSamples(casBuffer, markCount * markSamples, blankMode, 480);
                                markCount = 0;
                                if(markRun > 0) {
                                    printer.skipMark(markRun);
                                    markRun = 0;
                                }
                            } else
                            if(blankSamples > 0) {
                                writeDuration(casBuffer, blankSamples, sampleRate);
                                blankSamples = 0;
                                if(blankRun > 0) {
                                    printer.skipData(blankRun);
                                    blankRun = 0;
                                }
                            }
                            if(symbol == 's')
                                printer.markLine(lineNumber);
                            // The first space of a run fixes the line start and the block start
                            // used for the labels of the next frame.
                            if(spaceRun == 0) {
                                printer.setLineStart(lineNumber, samplePos);
                                printer.setBlockStart(lineNumber, samplePos);
                            }
                            spaceRun++;
                            spaceCount++;
                            // Before a leader, spaces only build up idleSpaces, which a later
                            // first mark compares with leaderMarks.
                            if(!leaderFound) {
                                idleSpaces++;
                                continue;
                            }
                            // With a leader, one bit of spaces is a start bit. Spaces carried in
                            // from an earlier state (spaceCount minus spaceRun) are written out
                            // first, but spaceCount keeps them, so state 1 may begin past bit 0
                            // through (spaceCount - spacesPerBit) / spacesPerBit.
                            if(spaceRun >= spacesPerBit) {
                                if(spaceRun != spaceCount)
                                    writeSpace(casBuffer, (spaceCount - spaceRun) * spaceSamples);
                                printer.startBlock(blockNumber, lineNumber, samplePos, sampleLen);
                                printer.write(" | 0:");
                                state = 1;
                                byteCount = 0;
                                parityValue = -1;
                                parityError = false;
                                continue stateLoop;
                            }
                            continue;
                        }
                        // A - item is marked as edited in the log and otherwise ignored.
                        if(symbol == '-') {
                            printer.markLine(lineNumber);
                            continue;
                        }
                        // Any other item (blank, noiz, long, or an override to another letter)
                        // resets the sync error count, ends a pending mark or space run, and adds
                        // this line's whole sample length as blank time.
                        syncErrors = 0;
                        if(spaceCount > 0) {
                            blankMode = writeSpaceSamples(casBuffer, spaceCount * spaceSamples, blankMode, 480);
                            spaceCount = 0;
                            if(spaceRun > 0) {
                                printer.skipSpace(spaceRun);
                                spaceRun = 0;
                            }
                        } else
                        if(markCount > 0) {
                            blankMode = writeMarkSamples(casBuffer, markCount * markSamples, blankMode, 480);
                            markCount = 0;
                            if(markRun > 0) {
                                printer.skipMark(markRun);
                                markRun = 0;
                            }
                        }
                        // Noise, long pulses and short blanks switch on blankMode, so nearby short
                        // runs are stored as blank time too.
                        if(symbol != 'b' || sampleLen < minBlank)
                            blankMode = true;
                        if(blankRun == 0)
                            printer.setLineStart(lineNumber, samplePos);
                        blankRun += sampleLen;
                        blankSamples += sampleLen;
                        // Blank time cancels a leader, so a new one must follow before a frame can
                        // start.
                        leaderFound = false;
                        idleSpaces = 0;
                    }
                    break;
                }
                case 1: {
                    // reading the bits of one frame
                    int bitMarks = markCount;
                    int bitIndex = 0;
                    if(spaceCount > spacesPerBit)
                        bitIndex = (spaceCount - spacesPerBit) / spacesPerBit;
                    // parityBit toggles on each one bit, so after the parity bit it is 0 for an
                    // even number of ones and 1 for odd.
                    int parityBit = 0;
                    int dataValue = 0;
                    // stopSpaces counts stray spaces at the stop-bit position, tolerated up to
                    // shortSpaces in tolerant rows.
                    int stopSpaces = 0;
                    while(true) {
                        // Leaving this labelled block with break falls through to the error report
                        // after it; that is used for end of input and for items that fit no bit.
                        bitError: {
                            if((commaIndex = symbols.indexOf(',', commaIndex + 1)) == -1) {
                                if((line = reader.readLine()) == null) {
                                    // End of input inside a frame is an error; symbols null makes
                                    // getTag report EOF.
                                    symbols = null;
                                    break bitError;
                                }
                                lineNumber++;
                                samplePos += sampleLen;
                                StringTokenizer lineTokens = new StringTokenizer(line, "\t");
                                symbols = lineTokens.nextToken();
                                sampleLen = Integer.parseInt(lineTokens.nextToken());
                            }
                            if((symbol = symbols.charAt(commaIndex + 1)) == '/') {
                                override = getFlagChar(symbols, commaIndex + 2);
                                printer.markLine(lineNumber);
                                continue;
                            }
                            if(override != '\0' && symbol != '-')
                                symbol = override;
                            if(symbol == 's' && symbols.startsWith("skip", commaIndex + 1))
                                symbol = 'b';
                            if((symbol & 0xdf) == 77) {
                                // Tolerant rows: a space run cut short by a mark is dropped if it
                                // is a glitch (up to shortSpaces), accepted as a zero bit shown as
                                // @ from minBitSpaces on, and otherwise left pending, which leads
                                // to the false-start or error handling below.
                                if(tolerant != 0 && spaceRun > 0) {
                                    if(spaceRun <= shortSpaces) {
                                        spaceRun = 0;
                                    } else
                                    if(spaceRun >= minBitSpaces) {
                                        spaceRun = 0;
                                        if(bitIndex < lastBit) {
                                            printer.write('@');
                                        } else
                                        if(bitIndex == lastBit) {
                                            printer.write("@:");
                                        } else
                                        if(parity && bitIndex == dataBits) {
                                            // parityValue takes the sense (0 even, 1 odd) of the
                                            // first parity bit in the block, and later frames that
                                            // differ set parityError.
                                            if(parityValue == -1)
                                                parityValue = parityBit;
                                            else
                                            if(parityBit != parityValue)
                                                parityError = true;
                                            printer.write(parityBit == 0 ? "oE" : "oO");
                                            // With parity checking on, a mismatch ends the block
                                            // at once: the partial frame is written as timing and
                                            // decoding restarts with the next format.
                                            if(parityError && parityCheck != 0) {
                                                printer.logResult(2, "*err* -> pass (block terminal)", "ParityBIT<error>", decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber), byteCount, byteLimit, parityValue, false, lineNumber, samplePos, sampleLen, line);
                                                writeBlockBits(casBuffer, dataValue, bitIndex + 1, spaceBitSamples, markBitSamples, 0 * spaceSamples, bitMarks * markSamples);
                                                state = -1;
                                                spaceCount = 0;
                                                markCount = 1;
                                                leaderFound = false;
                                                idleSpaces = 0;
                                                continue stateLoop;
                                            }
                                            printer.write(':');
                                        }
                                        bitIndex++;
                                    }
                                }
                                if(symbol == 'm')
                                    printer.markLine(lineNumber);
                                // Marks build a one bit only while no space is pending; bitMarks
                                // reaching marksPerBit completes the bit.
                                if(spaceRun <= 0) {
                                    if(bitMarks == 0) {
                                        printer.setLineStart(lineNumber, samplePos);
                                        printer.setPosition(lineNumber, samplePos);
                                    }
                                    if(++bitMarks >= marksPerBit) {
                                        bitMarks = 0;
                                        parityBit ^= 1;
                                        if(bitIndex < lastBit) {
                                            printer.write('1');
                                            dataValue |= 1 << bitIndex;
                                            bitIndex++;
                                            continue;
                                        }
                                        if(bitIndex == lastBit) {
                                            printer.write("1:");
                                            dataValue |= lastBitMask;
                                            bitIndex++;
                                            continue;
                                        }
                                        // The parity bit is kept in dataValue above the data bits
                                        // and cut off by dataMask when the byte is stored.
                                        if(parity && bitIndex == dataBits) {
                                            if(parityValue == -1)
                                                parityValue = parityBit;
                                            else
                                            if(parityBit != parityValue)
                                                parityError = true;
                                            dataValue |= parityMask;
                                            printer.write(parityBit == 0 ? "1E" : "1O");
                                            if(parityError && parityCheck != 0) {
                                                printer.logResult(2, "*err* -> pass (block terminal)", "ParityBIT<error>", decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber), byteCount, byteLimit, parityValue, false, lineNumber, samplePos, sampleLen, line);
                                                writeBlockBits(casBuffer, dataValue, bitIndex + 1, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, 0 * markSamples);
                                                state = -1;
                                                spaceCount = 0;
                                                markCount = 0;
                                                leaderFound = false;
                                                idleSpaces = 0;
                                                continue stateLoop;
                                            }
                                            printer.write(':');
                                            bitIndex++;
                                            continue;
                                        }
                                        // mark stop bit: the byte is complete
                                        int dataByte = dataValue & dataMask;
                                        // The first byte opens the block in the CasBuffer and
                                        // restarts the copy kept for decodeFormat.
                                        if(byteCount == 0) {
                                            casBuffer.beginBlock(header, parentDir, -1L);
                                            dataLength = 0;
                                        }
                                        casBuffer.write(dataByte);
                                        printer.write('1');
                                        printer.writeByteValue(dataByte);
                                        // Bytes beyond the scratch buffer still go to the
                                        // CasBuffer but are not part of the decoded summary.
                                        if(dataLength < blockData.length)
                                            blockData[dataLength++] = dataByte;
                                        // A configured limit ends the block without waiting for a
                                        // gap; decodeFormat closes it in the CasBuffer, and
                                        // leaderAfterLimit decides whether the next block may
                                        // start without a new leader.
                                        if(++byteCount == byteLimit) {
                                            String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber);
                                            printer.logResult(0, new StringBuffer(" >> block terminal:limit=").append(byteCount).toString(), null, summary, byteCount, byteLimit, parityValue, parityError, lineNumber, samplePos, sampleLen, line);
                                            state = -1;
                                            spaceCount = 0;
                                            markCount = 0;
                                            leaderFound = leaderAfterLimit;
                                            idleSpaces = 0;
                                            continue stateLoop;
                                        }
                                        // Otherwise decoding waits between frames in state 2 with
                                        // both counters cleared.
                                        state = 2;
                                        spaceCount = 0;
                                        markCount = 0;
                                        continue stateLoop;
                                    }
                                    continue;
                                }
                                // A mark arriving with an unfinished space run: inside the first
                                // frame this is a false start, so the bits so far are written as
                                // timing and the search resumes with this mark counted and the
                                // leader kept; later in a block it falls through to the error
                                // report.
                                if(byteCount <= 0) {
                                    String field = printer.bitField(bitIndex, dataBits, parity);
                                    printer.logResult(6, " -> pass", new StringBuffer().append(field).append("SPACE(").append(spaceRun).append(")/").append(getTag(symbols, commaIndex)).append(">").toString(), describeSettings(baud, dataBits, parity), byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                                    writeBlockRun(casBuffer, dataValue, bitIndex, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, bitMarks * markSamples, blankMode);
                                    state = 0;
                                    spaceCount = 0;
                                    markCount = 1;
                                    leaderFound = true;
                                    idleSpaces = 0;
                                    continue stateLoop;
                                }
                            } else {
                                if((symbol & 0xdf) == 83) {
                                    // Tolerant rows: a mark run cut short by a space is dropped up
                                    // to shortMarks, or accepted as a one bit shown as ! from
                                    // minBitMarks on. At the stop-bit position such a bit
                                    // completes the byte as a full mark would, with spaceCount 1
                                    // because the current space has already been consumed.
                                    if(tolerant != 0 && bitMarks > 0) {
                                        if(bitMarks <= shortMarks) {
                                            bitMarks = 0;
                                        } else
                                        if(bitMarks >= minBitMarks) {
                                            bitMarks = 0;
                                            parityBit ^= 1;
                                            if(bitIndex < lastBit) {
                                                printer.write('!');
                                                dataValue |= 1 << bitIndex;
                                            } else
                                            if(bitIndex == lastBit) {
                                                printer.write("!:");
                                                dataValue |= lastBitMask;
                                            } else {
                                                if(!parity || bitIndex != dataBits) {
                                                    int dataByte = dataValue & dataMask;
                                                    if(byteCount == 0) {
                                                        casBuffer.beginBlock(header, parentDir, -1L);
                                                        dataLength = 0;
                                                    }
                                                    casBuffer.write(dataByte);
                                                    printer.write('!');
                                                    printer.writeByteValue(dataByte);
                                                    if(dataLength < blockData.length)
                                                        blockData[dataLength++] = dataByte;
                                                    if(++byteCount == byteLimit) {
                                                        String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber);
                                                        printer.logResult(0, new StringBuffer(" >> block terminal:limit=").append(byteCount).toString(), null, summary, byteCount, byteLimit, parityValue, parityError, lineNumber, samplePos, sampleLen, line);
                                                        state = -1;
                                                        spaceCount = 1;
                                                        leaderFound = false;
                                                        idleSpaces = 0;
                                                        markCount = 0;
                                                        continue stateLoop;
                                                    }
                                                    state = 2;
                                                    spaceCount = 1;
                                                    markCount = 0;
                                                    continue stateLoop;
                                                }
                                                if(parityValue == -1)
                                                    parityValue = parityBit;
                                                else
                                                if(parityBit != parityValue)
                                                    parityError = true;
                                                dataValue |= parityMask;
                                                printer.write(parityBit == 0 ? "!E" : "!O");
                                                if(parityError && parityCheck != 0) {
                                                    printer.logResult(2, "*err* -> pass (block terminal)", "ParityBIT<error>", decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber), byteCount, byteLimit, parityValue, false, lineNumber, samplePos, sampleLen, line);
                                                    writeBlockBits(casBuffer, dataValue, bitIndex + 1, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, 0 * markSamples);
                                                    state = -1;
                                                    spaceCount = 1;
                                                    markCount = 0;
                                                    leaderFound = false;
                                                    idleSpaces = 0;
                                                    continue stateLoop;
                                                }
                                                printer.write(':');
                                            }
                                            bitIndex++;
                                        }
                                    }
                                    if(symbol == 's')
                                        printer.markLine(lineNumber);
                                    // At the stop-bit position a space signals a framing problem;
                                    // the branches below choose between a false start, a zero
                                    // frame that ends the block, and a last byte kept with an
                                    // error.
                                    if(bitIndex == frameBits) {
                                        // a space where the stop bit is expected
                                        if(bitMarks > 0) {
                                            printer.write('?');
                                            String detail = new StringBuffer("StopBIT<MARK(").append(bitMarks).append(")/").append(getTag(symbols, commaIndex)).append(">").toString();
                                            if(byteCount == 0) {
                                                printer.logResult(6, " -> pass", detail, describeSettings(baud, dataBits, parity), byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                                                writeBlockRun(casBuffer, dataValue, bitIndex, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, bitMarks * markSamples, blankMode);
                                                state = 0;
                                                spaceCount = 1;
                                                markCount = 0;
                                                leaderFound = false;
                                                idleSpaces = 0;
                                                continue stateLoop;
                                            }
                                            int dataByte = dataValue & dataMask;
                                            casBuffer.write(dataByte);
                                            printer.writeByteValue(dataByte);
                                            if(dataLength < blockData.length)
                                                blockData[dataLength++] = dataByte;
                                            byteCount++;
                                            printer.logResult(3, " >> block terminal", detail, decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber), byteCount, byteLimit, parityValue, parityError, lineNumber, samplePos, sampleLen, line);
                                            state = -1;
                                            spaceCount = 1;
                                            markCount = 0;
                                            leaderFound = false;
                                            idleSpaces = 0;
                                            continue stateLoop;
                                        }
                                        // Tolerant rows let up to shortSpaces stray spaces pass at
                                        // the stop bit before judging it.
                                        if(tolerant != 0 && ++stopSpaces <= shortSpaces)
                                            continue;
                                        printer.setPosition(lineNumber, samplePos);
                                        String tag = getTag(symbols, commaIndex);
                                        printer.write(tag);
                                        String detail = new StringBuffer("StopBIT<").append(tag).append(">").toString();
                                        // In the first frame this is a false start: writeBlockTail
                                        // writes the leading runs of the frame and returns its
                                        // trailing space symbols, which together with this space
                                        // become the space count of the next search.
                                        if(byteCount == 0) {
                                            printer.logResult(6, " -> pass", detail, describeSettings(baud, dataBits, parity), byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                                            spaceCount = writeBlockTail(casBuffer, dataValue, bitIndex, spacesPerBit, spaceSamples, markBitSamples, blankMode) + 1;
                                            state = 0;
                                            markCount = 0;
                                            leaderFound = false;
                                            idleSpaces = spaceCount;
                                            continue stateLoop;
                                        }
                                        // An all-zero frame with a space stop bit ends the block
                                        // without storing a byte. The frame plus this space
                                        // (zeroFrameSpaces + 1, 19 for code 9A) is carried as both
                                        // spaceCount and idleSpaces, and marks before the frame
                                        // are written here because state 2 only counted them.
                                        if(dataValue == 0) {
                                            String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber);
                                            if(gapMarkRun > 0)
                                                writeMark(casBuffer, gapMarkRun * markSamples);
                                            printer.logResult(3, " -> pass (block terminal)", detail, summary, byteCount, byteLimit, parityValue, parityError, lineNumber, samplePos, sampleLen, line);
                                            state = -1;
                                            spaceCount = zeroFrameSpaces + 1;
                                            markCount = 0;
                                            leaderFound = false;
                                            idleSpaces = spaceCount;
                                            continue stateLoop;
                                        }
                                        // A nonzero byte with a space stop bit is still stored,
                                        // and the block ends with result 3.
                                        int dataByte = dataValue & dataMask;
                                        casBuffer.write(dataByte);
                                        printer.writeByteValue(dataByte);
                                        if(dataLength < blockData.length)
                                            blockData[dataLength++] = dataByte;
                                        byteCount++;
                                        printer.logResult(3, " >> block terminal", detail, decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber), byteCount, byteLimit, parityValue, parityError, lineNumber, samplePos, sampleLen, line);
                                        state = -1;
                                        spaceCount = 1;
                                        markCount = 0;
                                        leaderFound = false;
                                        idleSpaces = 0;
                                        continue stateLoop;
                                    }
                                    // A space inside an unfinished mark bit, away from the stop
                                    // bit: a false start in the first frame, an error later.
                                    if(bitMarks > 0) {
                                        if(byteCount <= 0) {
                                            String field = printer.bitField(bitIndex, dataBits, parity);
                                            printer.logResult(6, " -> pass", new StringBuffer().append(field).append("MARK(").append(bitMarks).append(")/").append(getTag(symbols, commaIndex)).append(">").toString(), describeSettings(baud, dataBits, parity), byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                                            writeBlockRun(casBuffer, dataValue, bitIndex, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, bitMarks * markSamples, blankMode);
                                            state = 0;
                                            spaceCount = 1;
                                            markCount = 0;
                                            leaderFound = false;
                                            idleSpaces = 0;
                                            continue stateLoop;
                                        }
                                        break bitError;
                                    }
                                    if(spaceRun == 0)
                                        printer.setPosition(lineNumber, samplePos);
                                    // spacesPerBit spaces make a zero bit; dataValue gets no bit
                                    // set, only bitIndex moves.
                                    if(++spaceRun < spacesPerBit)
                                        continue;
                                    spaceRun = 0;
                                    if(bitIndex < lastBit) {
                                        printer.write('0');
                                        bitIndex++;
                                        continue;
                                    }
                                    if(bitIndex == lastBit) {
                                        printer.write("0:");
                                        bitIndex++;
                                        continue;
                                    }
                                    if(parity && bitIndex == dataBits) {
                                        if(parityValue == -1)
                                            parityValue = parityBit;
                                        else
                                        if(parityBit != parityValue)
                                            parityError = true;
                                        printer.write(parityBit == 0 ? "0E" : "0O");
                                        if(parityError && parityCheck != 0) {
                                            printer.logResult(2, "*err* -> pass (block terminal)", "ParityBIT<error>", decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, false, blockNumber), byteCount, byteLimit, parityValue, false, lineNumber, samplePos, sampleLen, line);
                                            writeBlockBits(casBuffer, dataValue, bitIndex + 1, spaceBitSamples, markBitSamples, 0 * spaceSamples, bitMarks * markSamples);
                                            state = -1;
                                            spaceCount = 0;
                                            markCount = 0;
                                            leaderFound = false;
                                            idleSpaces = 0;
                                            continue stateLoop;
                                        }
                                        printer.write(':');
                                        bitIndex++;
                                        continue;
                                    }
                                }
                                // Other items (blank, noise, long) are a false start in the first
                                // frame, restarting the search with this line counted as blank
                                // samples, and an error once the block holds bytes.
                                if(symbol == '-') {
                                    printer.markLine(lineNumber);
                                    continue;
                                }
                                printer.setPosition(lineNumber, samplePos);
                                if(byteCount <= 0) {
                                    String field = printer.bitField(bitIndex, dataBits, parity);
                                    if(spaceRun > 0)
                                        field = new StringBuffer().append(field).append("SPACE(").append(spaceRun).append(")/").toString();
                                    else
                                    if(bitMarks > 0)
                                        field = new StringBuffer().append(field).append("MARK(").append(bitMarks).append(")/").toString();
                                    printer.logResult(6, " -> pass", new StringBuffer().append(field).append(getTag(symbols, commaIndex)).append(">").toString(), describeSettings(baud, dataBits, parity), byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                                    writeBlockRun(casBuffer, dataValue, bitIndex, spaceBitSamples, markBitSamples, spaceRun * spaceSamples, bitMarks * markSamples, blankMode);
                                    state = 0;
                                    blankSamples = sampleLen;
                                    spaceCount = 0;
                                    markCount = 0;
                                    leaderFound = false;
                                    idleSpaces = 0;
                                    continue stateLoop;
                                }
                            }
                        }
                        // The error report names the bit position (BIT#n< or ParityBIT<), the run
                        // in progress and the offending item; the exception text adds the line
                        // and, when a line exists, its sample range.
                        String field = printer.bitField(bitIndex, dataBits, parity);
                        if(spaceRun > 0)
                            field = new StringBuffer().append(field).append("SPACE(").append(spaceRun).append(")/").toString();
                        else
                        if(bitMarks > 0)
                            field = new StringBuffer().append(field).append("MARK(").append(bitMarks).append(")/").toString();
                        String detail = new StringBuffer().append(field).append(getTag(symbols, commaIndex)).append(">").toString();
                        printer.logResult(5, " -> *err*", detail, null, byteCount, byteLimit, -1, false, lineNumber, samplePos, sampleLen, line);
                        String error = new StringBuffer("Error : ").append(detail).append("\nLine(").append(lineNumber).append(") : ").append(line).toString();
                        if(line != null)
                            error = new StringBuffer().append(error).append("\nSample(").append(samplePos).append("-").append(samplePos + sampleLen - 1).append(")").toString();
                        throw new ReportException("FskUtil", "Error Bit/Data Found", error);
                    }
                }
                case 2: {
                    // between frames: wait for the next start bit or the block gap
                    if(byteCount == 1) {
                        blankMode = false;
                        printer.newLine();
                    }
                    // Records the current line as the block range FileLogger prints in front of
                    // the next frame.
                    printer.setBlockRange(lineNumber, samplePos, sampleLen);
                    // A tolerant stop bit ended by a space has already consumed that space, so the
                    // next start bit begins with one space counted.
                    if(tolerant != 0 && spaceCount > 0) {
                        printer.writeHeader();
                        printer.pushPosition(lineNumber, samplePos);
                        if(symbol == 's')
                            printer.markLine(lineNumber);
                        spaceRun = 1;
                        spaceCount = 0;
                    }
                    // gapMarkRun keeps the length of the mark run before the next start bit; only
                    // block-ending paths write it as timing.
                    gapMarkRun = 0;
                    // lastSymbol is the last item other than - and appears in the log when a blank
                    // follows a single space.
                    char lastSymbol = symbol;
                    while(true) {
                        if(symbol != '-')
                            lastSymbol = symbol;
                        if((commaIndex = symbols.indexOf(',', commaIndex + 1)) == -1) {
                            // End of input between frames ends the block with result 1 after
                            // writing any pending spaces or marks.
                            if((line = reader.readLine()) == null) {
                                String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber);
                                String detail = new StringBuffer("Gap").append(gapMarks).append("<").toString();
                                if(spaceRun > 0) {
                                    writeSpace(casBuffer, spaceRun * spaceSamples);
                                    printer.endBit(dataBits, parity);
                                    printer.writeSkipSpace(spaceRun);
                                    detail = new StringBuffer().append(detail).append("SPACE(").append(spaceRun).append(")/").toString();
                                } else
                                if(markRun > 0) {
                                    writeMark(casBuffer, markRun * markSamples);
                                    printer.writeSkipMark(markRun);
                                    detail = new StringBuffer().append(detail).append("MARK(").append(markRun).append(")/").toString();
                                }
                                printer.logResultText(1, " >> block terminal", new StringBuffer().append(detail).append("EOF>").toString(), summary, byteCount, byteLimit, parityValue, parityError, line);
                                break;
                            }
                            lineNumber++;
                            samplePos += sampleLen;
                            StringTokenizer lineTokens = new StringTokenizer(line, "\t");
                            symbols = lineTokens.nextToken();
                            sampleLen = Integer.parseInt(lineTokens.nextToken());
                        }
                        if((symbol = symbols.charAt(commaIndex + 1)) == '/') {
                            override = getFlagChar(symbols, commaIndex + 2);
                            printer.markLine(lineNumber);
                            continue;
                        }
                        if(override != '\0' && symbol != '-')
                            symbol = override;
                        if(symbol == 's' && symbols.startsWith("skip", commaIndex + 1))
                            symbol = 'b';
                        if((symbol & 0xdf) == 77) {
                            // Marks with no pending space extend the inter-frame mark run;
                            // gapMarks of them (32 symbols at 4 per bit) end the block normally
                            // and carry into the next leader search as markCount.
                            if(spaceRun <= 0) {
                                if(symbol == 'm')
                                    printer.markLine(lineNumber);
                                if(++markRun >= gapMarks) {
                                    String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber);
                                    printer.writeSkipMark(gapMarks);
                                    printer.logEnd(0, " >> block terminal", summary, byteCount, parityValue, parityError);
                                    state = -1;
                                    markCount = gapMarks;
                                    leaderFound = false;
                                    idleSpaces = 0;
                                    continue stateLoop;
                                }
                                continue;
                            }
                            // A mark after too few spaces is a short start bit in tolerant rows
                            // and falls through to the start-bit error otherwise.
                            if(tolerant != 0 && spaceRun >= minStartSpaces) {
                                printer.write("@:");
                                state = 1;
                                markCount = 1;
                                continue stateLoop;
                            }
                        } else {
                            if((symbol & 0xdf) == 83) {
                                // A space ends the mark run, whose length is kept in gapMarkRun;
                                // one bit of spaces is the next start bit.
                                if(markRun > 0) {
                                    printer.writeSkipMark(markRun);
                                    gapMarkRun = markRun;
                                    markRun = 0;
                                }
                                if(spaceRun == 0) {
                                    printer.writeHeader();
                                    printer.pushPosition(lineNumber, samplePos);
                                }
                                if(symbol == 's')
                                    printer.markLine(lineNumber);
                                if(++spaceRun >= spacesPerBit) {
                                    printer.write("0:");
                                    state = 1;
                                    continue stateLoop;
                                }
                                continue;
                            }
                            if(symbol == '-') {
                                printer.markLine(lineNumber);
                                continue;
                            }
                            // Blank, noise or long with no space pending ends the block with
                            // result 4; pending marks are written and this line's samples carry
                            // into the next search as blank time.
                            if(spaceRun <= 0) {
                                String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber);
                                String tag = getTag(symbols, commaIndex);
                                if(markRun > 0) {
                                    printer.writeSkipMark(markRun);
                                    printer.write(new StringBuffer("/").append(tag).toString());
                                    writeMark(casBuffer, markRun * markSamples);
                                    tag = new StringBuffer("MARK(").append(markRun).append(")/").append(tag).toString();
                                }
                                printer.logResultText(4, " >> block terminal", new StringBuffer("Gap").append(gapMarks).append("<").append(tag).append(">").toString(), summary, byteCount, byteLimit, parityValue, parityError, line);
                                state = -1;
                                blankSamples = sampleLen;
                                leaderFound = false;
                                idleSpaces = 0;
                                continue stateLoop;
                            }
                            // A single space after nearly a full mark bit or more (one symbol
                            // short allowed) followed by a blank also ends the block with result
                            // 4, writing both runs.
                            if(spaceRun == 1 && gapMarkRun >= marksPerBit - 1) {
                                String summary = decodeFormat(casBuffer, blockBuffers, dataLength, byteCount, formatCode, parityValue, parityError, blockNumber);
                                String tag = getTag(symbols, commaIndex);
                                printer.endBit(dataBits, parity);
                                printer.writeSkipSpace(spaceRun);
                                printer.write(new StringBuffer("/").append(tag).toString());
                                writeMark(casBuffer, gapMarkRun * markSamples);
                                writeSpace(casBuffer, spaceRun * spaceSamples);
                                printer.logResultText(4, " >> block terminal", new StringBuffer("Gap").append(gapMarks).append("<MARK(").append(gapMarkRun).append(")/").append(lastSymbol).append("(1)/").append(tag).append(">").toString(), summary, byteCount, byteLimit, parityValue, parityError, line);
                                state = -1;
                                blankSamples = sampleLen;
                                leaderFound = false;
                                idleSpaces = 0;
                                continue stateLoop;
                            }
                        }
                        // Anything else here, such as a blank or a mark interrupting a start bit,
                        // is a start-bit error.
                        if(markRun > 0)
                            printer.writeSkipMark(markRun);
                        printer.setBlockTail(samplePos, sampleLen);
                        String field = printer.startBit(dataBits, parity);
                        printer.write(" -> ");
                        String detail = new StringBuffer().append(field).append("SPACE(").append(spaceRun).append(")/").append(getTag(symbols, commaIndex)).append(">").toString();
                        printer.logResultText(5, "*err*", detail, null, byteCount, byteLimit, parityValue, parityError, line);
                        String error = new StringBuffer("Error : ").append(detail).append("\nLine(").append(lineNumber).append(") : ").append(line).toString();
                        if(line != null)
                            error = new StringBuffer().append(error).append("\nSample(").append(samplePos).append("-").append(samplePos + sampleLen - 1).append(")").toString();
                        throw new ReportException("FskUtil", "Error Bit/Data Found", error);
                    }
                    break;
                }
                default:
                    continue;
                }
                // Reached only when input ends in state 0 or 2; the warning shows when the first
                // block produced no bytes.
                if(verbose && blockNumber == 1 && byteCount == 0) {
                    Log.println("      **********************************");
                    Log.println("      *** WARNING :     NO DATA      ***");
                    Log.println("      **********************************");
                }
                break;
            }
        }
        catch(NumberFormatException e) {
            // A missing or non-numeric sample length inside a frame or between frames closes the
            // log block as fatal before the exception is rethrown with the line text.
            if(state > 0) {
                printer.setBlockTail(samplePos, sampleLen);
                printer.logFatal(byteCount, byteLimit, parityValue, parityError);
            }
            throw new ReportException("FskUtil", e, new StringBuffer("Line(").append(lineNumber).append(") : ").append(line).toString());
        }
        catch(NoSuchElementException e) {
            if(state > 0) {
                printer.setBlockTail(samplePos, sampleLen);
                printer.logFatal(byteCount, byteLimit, parityValue, parityError);
            }
            throw new ReportException("FskUtil", e, new StringBuffer("Line(").append(lineNumber).append(") : ").append(line).toString());
        }
        if(verbose)
            Log.println("=========================================== [OK]");
        // The verbose flag alone decides the result: null when verbose, an empty string otherwise.
        if(verbose)
            return null;
        else
            return "";
    }

    /**
     * Returns the item after the comma at index, up to the next comma or the end; for M,long with
     * index 1 that is long, and index -1 gives the first item. A null list means the input ended
     * and gives EOF.
     */
    private static String getTag(String symbols, int index) {
        if(symbols == null)
            return "EOF";
        index++;
        int end;
        if((end = symbols.indexOf(',', index)) == -1)
            return symbols.substring(index);
        else
            return symbols.substring(index, end);
    }

    /**
     * Converts a sample count into units of 1/4800 second using a long product, so the
     * multiplication cannot overflow: 2205 samples at 22050 Hz become 480.
     */
    private static void writeDuration(CasBuffer casBuffer, int samples, int sampleRate) {
        casBuffer.addBlank((int)(samples * 4800L / sampleRate));
    }

    /**
     * Integer division truncates: 240 gives 8 and 29 gives 0.
     */
    private static void writeSpace(CasBuffer casBuffer, int samples) {
        casBuffer.addSpace(samples / 30);
    }

    /**
     * Writes a space run, or blank time while blankMode is on and the run is under 480 units; the
     * result is the blankMode to keep, so a long run ends blank mode. At index 0, 100 S symbols
     * weigh 12000, which is 400 units and stays blank in blank mode.
     */
    private static boolean writeSpaceSamples(CasBuffer casBuffer, int samples, boolean blankMode, int limit) {
        int units = samples / 30;
        if(blankMode && units < 480) {
            casBuffer.addBlank(units);
            return true;
        } else {
            casBuffer.addSpace(units);
            return false;
        }
    }

    private static void writeMark(CasBuffer casBuffer, int samples) {
        casBuffer.addMark(samples / 30);
    }

    /**
     * Same rule as writeSpaceSamples for mark runs.
     */
    private static boolean writeMarkSamples(CasBuffer casBuffer, int samples, boolean blankMode, int limit) {
        int units = samples / 30;
        if(blankMode && units < 480) {
            casBuffer.addBlank(units);
            return true;
        } else {
            casBuffer.addMark(units);
            return false;
        }
    }

    /**
     * Writes a partial frame through writeBlockBits when blankMode is off, otherwise as one blank
     * of the same length: a start bit, each bit by its value, and both trailing runs. Three bits
     * of 240 each with nothing trailing total 960, stored as 32.
     */
    private static void writeBlockRun(CasBuffer casBuffer, int value, int bitCount, int spaceBitSamples, int markBitSamples, int trailingSpace, int trailingMark, boolean blankMode) throws IOException {
        if(!blankMode) {
            writeBlockBits(casBuffer, value, bitCount, spaceBitSamples, markBitSamples, trailingSpace, trailingMark);
            return;
        }
        int total = spaceBitSamples + trailingSpace + trailingMark;
        for(int i = 0; i < bitCount; i++) {
            total += (value & 1) == 0 ? spaceBitSamples : markBitSamples;
            value >>>= 1;
        }
        casBuffer.addBlank(total / 30);
    }

    /**
     * Writes a start bit and bitCount bits of value, least significant first, merging neighbouring
     * equal bits into one space or mark run; the last run absorbs the trailing length of its own
     * kind and the other trailing length follows. For value 0b0110 over 4 bits of 240: space 480
     * (start and bit 0), mark 480, then space 240 plus the trailing space.
     */
    private static void writeBlockBits(CasBuffer casBuffer, int value, int bitCount, int spaceBitSamples, int markBitSamples, int trailingSpace, int trailingMark) throws IOException {
        int markTotal = 0;
        // the start bit is a space
        int spaceTotal = spaceBitSamples;
        for(int i = 0; i < bitCount; i++) {
            if((value & 1) == 0) {
                if(markTotal > 0) {
                    writeMark(casBuffer, markTotal);
                    markTotal = 0;
                }
                spaceTotal += spaceBitSamples;
            } else {
                if(spaceTotal > 0) {
                    writeSpace(casBuffer, spaceTotal);
                    spaceTotal = 0;
                }
                markTotal += markBitSamples;
            }
            value >>>= 1;
        }
        if(spaceTotal > 0) {
            writeSpace(casBuffer, spaceTotal + trailingSpace);
            trailingSpace = 0;
        } else
        if(markTotal > 0) {
            writeMark(casBuffer, markTotal + trailingMark);
            trailingMark = 0;
        }
        if(trailingSpace > 0) {
            writeSpace(casBuffer, trailingSpace);
            return;
        }
        if(trailingMark > 0)
            writeMark(casBuffer, trailingMark);
    }

    /**
     * Like writeBlockBits, but space runs are counted in symbols (spacesPerBit per bit, start bit
     * included) and the final space run is returned instead of written, so the caller keeps it as
     * pending spaces. In blank mode everything before that tail goes out as one blank. With 2
     * spaces per bit and value 0 over 8 bits nothing is written and 18 is returned.
     */
    private static int writeBlockTail(CasBuffer casBuffer, int value, int bitCount, int spacesPerBit, int spaceSamples, int markBitSamples, boolean blankMode) throws IOException {
        if(!blankMode) {
            int markTotal = 0;
            int spaceUnits = spacesPerBit;
            for(int i = 0; i < bitCount; i++) {
                if((value & 1) == 0) {
                    if(markTotal > 0) {
                        writeMark(casBuffer, markTotal);
                        markTotal = 0;
                    }
                    spaceUnits += spacesPerBit;
                } else {
                    if(spaceUnits > 0) {
                        writeSpace(casBuffer, spaceUnits * spaceSamples);
                        spaceUnits = 0;
                    }
                    markTotal += markBitSamples;
                }
                value >>>= 1;
            }
            if(markTotal > 0)
                writeMark(casBuffer, markTotal);
            return spaceUnits;
        }
        int total = 0;
        int markTotal = 0;
        int spaceUnits = spacesPerBit;
        for(int i = 0; i < bitCount; i++) {
            if((value & 1) == 0) {
                if(markTotal > 0) {
                    total += markTotal;
                    markTotal = 0;
                }
                spaceUnits += spacesPerBit;
            } else {
                if(spaceUnits > 0) {
                    total += spaceUnits * spaceSamples;
                    spaceUnits = 0;
                }
                markTotal += markBitSamples;
            }
            value >>>= 1;
        }
        if(markTotal > 0)
            total += markTotal;
        if(total > 0)
            casBuffer.addBlank(total / 30);
        return spaceUnits;
    }

    /**
     * Ends the current block: the flags are formatCode plus 0x800 on a parity error, plus 0x200
     * for even and 0x100 for odd parity sense (nothing for -1). They go to the CasBuffer,
     * TapeDecoder builds a summary from the collected bytes under a DataBlock# name, and that
     * summary closes the block through endBlock and is returned for the log. For code 9A without
     * parity the flags are 5.
     */
    private static String decodeFormat(CasBuffer casBuffer, int[][] buffers, int length, int count, int format, int parityValue, boolean parityError, int blockNumber) {
        if(parityError)
            format |= 0x800;
        int flags;
        if(parityValue == 0)
            flags = format | 0x200;
        else
        if(parityValue == 1)
            flags = format | 0x100;
        else
            flags = format;
        casBuffer.addUsart(flags);
        String s = TapeDecoder.decodeFormat(buffers, length, count, flags, new StringBuffer("DataBlock#").append(Log.pad('0', blockNumber, 3)).toString());
        casBuffer.endBlock(s);
        return s;
    }

    /**
     * Returns the first character of the item starting at index, or '\0' when that item is empty,
     * the value that switches override off. For M,/S,M with index just after the /, the result is
     * S.
     */
    public static final char getFlagChar(String symbols, int index) {
        int end = symbols.indexOf(',', index);
        if(end == -1)
            end = symbols.length();
        if(end == index)
            return '\0';
        else
            return symbols.charAt(index);
    }

    /**
     * Returns the string literal itself for the five pulse labels and the argument otherwise; as
     * literals are interned, equal labels then share one instance.
     */
    public static final String normalizeLabel(String s) {
        if(s.equals("M"))
            return "M";
        if(s.equals("S"))
            return "S";
        if(s.equals("blank"))
            return "blank";
        if(s.equals("noiz"))
            return "noiz";
        if(s.equals("long"))
            return "long";
        else
            return s;
    }

    /**
     * True when the field holds a lowercase s (other than exactly skip), a lowercase m, or a -,
     * comma or /. Plain M, S, blank, noiz, long and skip give false.
     */
    public static final boolean isDataLine(String s) {
        if((s.indexOf('s') < 0 || s.equals("skip")) && s.indexOf('m') < 0 && s.indexOf('-') < 0 && s.indexOf(',') < 0 && s.indexOf('/') < 0)
            return false;
        else
            return true;
    }

    /**
     * Gives text such as 1200baud / 8bit / Parity:OFF for the error messages.
     */
    private static final String describeSettings(int baud, int dataBits, boolean parity) {
        return new StringBuffer().append(baud).append("baud / ").append(dataBits).append("bit / Parity:").append(parity ? "ON" : "OFF").toString();
    }

    /**
     * Returns the text after the first -fsk= found in the file, up to the end of that line, or
     * defaultOption when there is none or the file cannot be read. Everything after it on the line
     * is included, so a line ending in -fsk=9A, tab, // returns 9A followed by the tab and //.
     */
    public static final String readFskOption(File file, String defaultOption) {
        String option = defaultOption;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
            String line;
            while((line = reader.readLine()) != null) {
                int index;
                if((index = line.indexOf("-fsk=")) != -1) {
                    option = line.substring(index + 5);
                    break;
                }
            }
        }
        catch(IOException e) {
            // unreadable file: keep the default option
        }
        finally {
            if(reader != null)
                try {
                    reader.close();
                }
                catch(IOException e) {
                    Log.error("FskUtil", e);
                }
        }
        return option;
    }

    /**
     * Pairs a Node with an indent number and a length, copying the node's position into pos when
     * constructed.
     */
    public static final class PositionEntry {
        public final Node node;
        private final int indent;
        public final int pos;
        public final int len;

        public PositionEntry(Node node, int indent, int len) {
            this.node = node;
            this.indent = indent;
            pos = node.pos;
            this.len = len;
        }

        public final String toString() {
            return new StringBuffer("\u3000").append(Log.pad(' ', indent, 7)).append(" : ").append(node.text).toString();
        }
    }

    public static final class MarkedEntry {
        public final Node node;
        private final int indent;
        public final int pos;
        public final int len;
        private final int id;

        public MarkedEntry(Node node, int indent, int len, int id) {
            this.node = node;
            this.indent = indent;
            pos = node.pos;
            this.len = len;
            this.id = id;
        }

        public final String toString() {
            return new StringBuffer().append(id == -1 ? '\u3000' : '\u279c').append(Log.pad(' ', indent, 7)).append(" : ").append(node.text).append(" ").append(node.hint).toString();
        }
    }

    /**
     * A mutable entry with display text, an optional hint, a fixed position and a lazily assigned
     * value; flags is tested against masks 8 and 4 by the two accessors.
     */
    public static final class Node {
        public String text;
        public final int pos;
        public final String hint;
        public byte flags;
        public int value;

        public Node(String text) {
            this.text = text;
            hint = null;
            pos = 0;
            value = -1;
        }

        public Node(String text, String hint, int pos) {
            this.text = text;
            this.hint = hint;
            this.pos = pos;
            value = -1;
        }

        public Node(int pos) {
            text = null;
            hint = null;
            this.pos = pos;
            value = -1;
        }

        /**
         * The first call stores index and later calls return the stored value whatever index they
         * pass; -1 means unset, so a value of -1 is replaced on the next call.
         */
        public final int resolveValue(int index) {
            if(value != -1)
                return value;
            value = index;
            return index;
        }

        public final boolean hasFlagEight() {
            return (flags & 8) == 8;
        }

        public final boolean hasFlagFour() {
            return (flags & 4) == 4;
        }
    }

    /**
     * One formatted line of a byte dump: a padded address, a per-bit view and the value in hex,
     * with the sample range taken from a LogLine.
     */
    public static final class LineDump {
        private String text;
        public final int pos;
        public final int endPos;

        /**
         * Builds the bit view over the columns from 13 up to the first : at or after column 13 of
         * the log line, one bit per column, least significant first. A bit equal to the reference
         * prints 1 or 0, a differing one i or o; value 5 against reference 4 over three columns
         * gives i01. A negative value prints dashes and [EOF] instead of bits and hex.
         */
        public LineDump(LogLine logLine, int address, int value, int endPos, int reference, int column) {
            String bits = " :   ";
            int col = 13;
            int colon = logLine.text.indexOf(':', 13);
            String tail;
            if(value >= 0) {
                int rest = value;
                int diff = value ^ reference;
                for(; col < colon; col++) {
                    bits = new StringBuffer().append(bits).append((diff & 1) == 1 ? (rest & 1) == 1 ? 'i' : 'o' : (rest & 1) == 1 ? '1' : '0').toString();
                    rest >>= 1;
                    diff >>= 1;
                }
                tail = new StringBuffer().append(bits).append(Log.repeat(' ', column - colon)).append("0x").append(Log.hex(value, 1)).toString();
            } else {
                tail = new StringBuffer().append(bits).append(Log.repeat('-', colon - 13)).append(Log.repeat(' ', column - colon)).append("[EOF]").toString();
            }
            text = new StringBuffer("  ").append(Log.pad(' ', address, 6)).append(tail).toString();
            pos = logLine.pos;
            this.endPos = endPos;
        }

        /**
         * A value-only line with no bit view; pos and endPos -1 mean it has no sample range.
         */
        public LineDump(int address, int value, int column) {
            text = new StringBuffer("  ").append(Log.pad(' ', address, 6)).append(" :  ").append(Log.repeat(' ', column - 12)).append("0x").append(Log.hex(value, 1)).toString();
            pos = -1;
            endPos = -1;
        }

        public LineDump(String text) {
            this.text = text;
            pos = -1;
            endPos = -1;
        }

        public final String toString() {
            return text;
        }
    }

    /**
     * One line of log text with a type and the sample range it refers to (pos to endPos), parsed
     * from its bracketed numbers or given directly; flag holds a result label index or a value.
     */
    public static final class LogLine {
        private static final String[] RESULT_LABELS = MESSAGE_LABELS[0];
        public final String text;
        public final int type;
        public final int pos;
        public final int endPos;
        public final int flag;

        public LogLine(String text, int type) throws Exception {
            this.text = text;
            this.type = type;
            int start = 0;
            int length = 1;
            int labelIndex = -1;
            try {
                if(type != 2) {
                    // For types other than 2, the text from index 14 up to the last ] splits on
                    // spaces into a label and a comma-separated triple whose second and third
                    // numbers are the start sample and the length.
                    StringTokenizer tokenizer = new StringTokenizer(this.text.substring(14, this.text.lastIndexOf(']')), " ");
                    String label = tokenizer.nextToken();
                    StringTokenizer numbers = new StringTokenizer(tokenizer.nextToken(), ",");
                    numbers.nextToken();
                    start = Integer.parseInt(numbers.nextToken());
                    length = Integer.parseInt(numbers.nextToken());
                    // flag becomes the first RESULT_LABELS entry the label starts with; the four
                    // Warning: entries share one prefix, so a warning gives 1, and an unknown
                    // label gives -1.
                    for(int i = 0; i < RESULT_LABELS.length; i++)
                        if(label.startsWith(RESULT_LABELS[i])) {
                            labelIndex = i;
                            break;
                        }
                } else {
                    // Type 2 lines have no label; the triple starts at index 11.
                    StringTokenizer numbers = new StringTokenizer(this.text.substring(11, this.text.lastIndexOf(']')), ",");
                    numbers.nextToken();
                    start = Integer.parseInt(numbers.nextToken());
                    length = Integer.parseInt(numbers.nextToken());
                }
            }
            finally {
                pos = start;
                endPos = start + length;
                flag = labelIndex;
            }
        }

        /**
         * The range comes separately as start,length with an optional third number, which becomes
         * flag and is 0 when absent.
         */
        public LogLine(String text, String range) throws Exception {
            this.text = text;
            type = 3;
            int start = 0;
            int length = 0;
            int value = 0;
            try {
                StringTokenizer tokenizer = new StringTokenizer(range, ",");
                start = Integer.parseInt(tokenizer.nextToken());
                length = Integer.parseInt(tokenizer.nextToken());
                if(tokenizer.hasMoreTokens())
                    value = Integer.parseInt(tokenizer.nextToken());
            }
            finally {
                pos = start;
                endPos = start + length;
                flag = value;
            }
        }

        public LogLine(String text, int type, int pos, int unused) {
            this.text = text;
            this.type = type;
            this.pos = pos;
            endPos = -1;
            flag = -1;
        }

        /**
         * A type 5 line; with indent it gets three leading spaces and its tabs turned into spaces.
         */
        public LogLine(String text, int pos, boolean indent) {
            this.text = indent ? new StringBuffer("   ").append(text.replace('\t', ' ')).toString() : text;
            type = 5;
            this.pos = pos;
            endPos = -1;
            flag = -1;
        }

        public final String toString() {
            return text;
        }
    }

    /**
     * A one-line label for a LogLine held in a list; index and top are the list positions it
     * refers to.
     */
    public static final class Annotation {
        private String text;
        public final int index;
        public final int top;

        /**
         * Results below 6, including -1 for no label, get a number formatted by Log.pad and the
         * summary from the following list entry. Result 0 picks one prefix for summaries
         * containing (1byte) and another otherwise, result 5 shows the word after [ in the line,
         * and the others show the summary.
         */
        public Annotation(ArrayList list, int index, int top, int number) {
            this.index = index;
            this.top = top;
            LogLine logLine = (LogLine)list.get(index);
            // index now points at the following entry; the field keeps the original position.
            index++;
            if(logLine.flag < 6) {
                String prefix = new StringBuffer().append(Log.pad('0', number, 3)).append(" : ").toString();
                String summary = null;
                // at + 7 skips the |   >> marker and the character after it.
                if(index < list.size()) {
                    String next = ((LogLine)list.get(index)).text;
                    int at;
                    if((at = next.indexOf("|   >>")) >= 0)
                        summary = next.substring(at + 7);
                    else
                        summary = null;
                }
                if(logLine.flag == 0) {
                    text = new StringBuffer().append(summary.indexOf("(1byte)") == -1 ? "\u3000#" : "\ud83d\udd0e#").append(prefix).append(summary).toString();
                    return;
                }
                if(logLine.flag != 5) {
                    text = new StringBuffer("\ud83d\udd0e#").append(prefix).append(summary).toString();
                    return;
                }
                int begin = logLine.text.indexOf('[') + 1;
                text = new StringBuffer("\u2716#").append(prefix).append(logLine.text.substring(begin, logLine.text.indexOf(' ', begin + 1))).toString();
                return;
            }
            // Results 6 and above show only the word after the first [ up to the next space.
            int begin = logLine.text.indexOf('[') + 1;
            text = new StringBuffer("\u3000     : ").append(logLine.text.substring(begin, logLine.text.indexOf(' ', begin))).toString();
        }

        /**
         * An error line shown from its first : up to the last  **] after a fixed prefix.
         */
        public Annotation(LogLine logLine, int index) {
            this.index = index;
            top = index;
            int colon = logLine.text.indexOf(':');
            text = new StringBuffer("\u2716 *** ").append(logLine.text.substring(colon, logLine.text.lastIndexOf(" **]"))).toString();
        }

        public final String toString() {
            return text;
        }
    }

    /**
     * Settings read back from the header line of a pulse file, copied from an Options into final
     * fields; the Options object itself stays reachable within the package.
     */
    public static final class FileHeader {
        public final int sampleRate;
        public final boolean hasData;
        public final int amplitude;
        public final int lowPass;
        public final int highPass;
        public final String version;
        public final int phase;
        public final int weak;
        public final int freqIndex;
        public final int mark;
        final Options options;

        /**
         * Parses the first line as sample rate plus options, then scans the rest of the file for a
         * data line to set hasData.
         */
        public FileHeader(File file) {
            String versionText = "Wav2Fsk : Version -.-.-";
            int rate = 22050;
            boolean dataFound = false;
            options = new Options();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
                String line = reader.readLine();
                if(line != null && line.length() != 0) {
                    StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                    if(tokenizer.hasMoreTokens()) {
                        rate = Integer.parseInt(tokenizer.nextToken());
                        while(tokenizer.hasMoreTokens()) {
                            String token = tokenizer.nextToken();
                            // Tokens applyOption rejects and that start with Wav2Fsk become the
                            // version; other rejected tokens are ignored.
                            if(!options.applyOption(token) && token.startsWith("Wav2Fsk"))
                                versionText = token;
                        }
                    }
                    // look for a line that carries edit marks
                    while((line = reader.readLine()) != null) {
                        StringTokenizer lineTokens = new StringTokenizer(line, "\t");
                        // Only the first field of a line is checked, and the scan stops at the
                        // first data line.
                        if(lineTokens.hasMoreTokens() && isDataLine(lineTokens.nextToken())) {
                            dataFound = true;
                            break;
                        }
                    }
                }
            }
            catch(IOException e) {
                // An unreadable file or a non-numeric sample rate leaves version null; the other
                // fields keep their defaults or whatever was parsed before the failure.
                versionText = null;
            }
            catch(NumberFormatException e) {
                versionText = null;
            }
            finally {
                if(reader != null)
                    try {
                        reader.close();
                    }
                    catch(IOException e) {
                        Log.error("FskUtil", e);
                    }
            }
            version = versionText;
            sampleRate = rate;
            hasData = dataFound;
            amplitude = options.amplitude;
            lowPass = options.lowPass;
            highPass = options.highPass;
            phase = options.phase;
            weak = options.weak;
            freqIndex = options.freqIndex;
            mark = options.mark;
        }

        /**
         * The same header parsing for a line already read; hasData is false here.
         */
        public FileHeader(String line) {
            String versionText = "Wav2Fsk : Version -.-.-";
            int rate = 22050;
            options = new Options();
            try {
                if(line != null && line.length() != 0) {
                    StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                    if(tokenizer.hasMoreTokens()) {
                        rate = Integer.parseInt(tokenizer.nextToken());
                        while(tokenizer.hasMoreTokens()) {
                            String token = tokenizer.nextToken();
                            if(!options.applyOption(token) && token.startsWith("Wav2Fsk"))
                                versionText = token;
                        }
                    }
                }
            }
            catch(NumberFormatException e) {
                versionText = null;
            }
            version = versionText;
            sampleRate = rate;
            hasData = false;
            amplitude = options.amplitude;
            lowPass = options.lowPass;
            highPass = options.highPass;
            phase = options.phase;
            weak = options.weak;
            freqIndex = options.freqIndex;
            mark = options.mark;
        }
    }

    /**
     * Conversion settings defaulting to -lpf=1 and 0 for everything else; applyOption takes header
     * tokens one at a time.
     */
    public static final class Options {
        public int amplitude;
        public int lowPass;
        public int highPass;
        public int freqIndex;
        public int phase;
        public int weak;
        public int mark;

        public Options() {
            amplitude = 0;
            lowPass = 1;
            highPass = 0;
            freqIndex = 0;
            phase = 0;
            weak = 0;
            mark = 0;
        }

        /**
         * Stores the value and returns true for a recognised token within range; an out-of-range
         * number, including the -999 default passed to Log.getInt, leaves the field unchanged and
         * returns false, as does an unknown token. Ranges: -lpf= and -phase= 0 to 2, -freq= 0 to
         * 4, -mark= -3 to +3. HalfMode equals -phase=2, -x2 equals -freq=2 and -low equals -weak.
         */
        public final boolean applyOption(String option) {
            if(option.equals("-amp")) {
                amplitude = 1;
                return true;
            }
            if(option.startsWith("-lpf=")) {
                int value;
                if((value = Log.getInt(option, -999)) < 0 || value > 2)
                    value = -999;
                if(value == -999) {
                    return false;
                } else {
                    lowPass = value;
                    return true;
                }
            }
            if(option.equals("-hpf")) {
                highPass = 1;
                return true;
            }
            if(option.startsWith("-phase=")) {
                int value;
                if((value = Log.getInt(option, -999)) < 0 || value > 2)
                    value = -999;
                if(value == -999) {
                    return false;
                } else {
                    phase = value;
                    return true;
                }
            }
            if(option.equals("HalfMode")) {
                phase = 2;
                return true;
            }
            if(option.equals("-weak") || option.equals("-low")) {
                weak = 1;
                return true;
            }
            if(option.startsWith("-freq=")) {
                int value;
                if((value = Log.getInt(option, -999)) < 0 || value >= FREQ_NAMES.length)
                    value = -999;
                if(value == -999) {
                    return false;
                } else {
                    freqIndex = value;
                    return true;
                }
            }
            if(option.equals("-x2")) {
                freqIndex = 2;
                return true;
            }
            if(option.startsWith("-mark=")) {
                int value;
                if((value = Log.getInt(option, -999)) < -3 || value > 3)
                    value = -999;
                if(value == -999) {
                    return false;
                } else {
                    mark = value;
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Writes the detailed decode log: each text line gets a 20-character left column of sample
     * offsets and ranges, a byte-number column inside blocks, and at a fixed column the list of
     * edited input lines that markLine collected.
     */
    static final class FileLogger extends LogPrinter {
        /**
         * Padding up to the column where the edited-line list starts; remaining counts how much of
         * it is left on the current line.
         */
        private static final char[] PADDING;
        /**
         * Holds  modified followed by the edited-line list of the current log line; prefixLength
         * lets endLine clear the list but keep the prefix.
         */
        private final StringBuffer pendingRange = new StringBuffer();
        private final int prefixLength;
        /**
         * lastLine is the last line passed to markLine (-1 when none on this log line), start the
         * first line of the open range and rangeEnd its end (-1 when no range is open).
         */
        private int lastLine;
        private int start;
        private int rangeEnd;
        private final StringBuffer lineOut;
        private final BufferedWriter writer;
        private int lineCount;
        private int remaining;
        /**
         * Text for the left column of the next flushed line.
         */
        private final StringBuffer prefixOut;
        /**
         * baseLine counts bytes logged in earlier blocks; bitIndex is the byte count of the
         * current block minus one, -1 right after startBlock and -2 outside a block.
         */
        private int baseLine;
        private int lastLabelLine;
        private int bitIndex;
        private final StringBuffer scratch;

        static {
            PADDING = new char[49];
            Arrays.fill(PADDING, ' ');
        }

        /**
         * Returns the buffer's text and empties it, so scratch can be reused for the next label.
         */
        private static String takeString(StringBuffer buffer) {
            String s = buffer.toString();
            buffer.delete(0, buffer.length());
            return s;
        }

        FileLogger(boolean echo, BufferedWriter writer) {
            super(echo);
            pendingRange.append(' ').append("modified");
            prefixLength = pendingRange.length();
            lastLine = -1;
            rangeEnd = -1;
            remaining = PADDING.length;
            lineOut = new StringBuffer();
            this.writer = writer;
            lineCount = 1;
            prefixOut = new StringBuffer();
            bitIndex = -2;
            scratch = new StringBuffer();
        }

        /**
         * Writes one finished line: the left column padded to 20 characters, then inside a block
         * the byte number baseLine + bitIndex, printed only when it changes and left blank
         * otherwise, then the text.
         */
        private void flushLine() throws IOException {
            prefixOut.append("                    ".substring(prefixOut.length()));
            writer.write(prefixOut.toString());
            prefixOut.delete(0, prefixOut.length());
            if(bitIndex > -2) {
                if(bitIndex == lastLabelLine) {
                    writer.write("        ");
                } else {
                    writer.write("  ");
                    writer.write(Log.pad(' ', baseLine + bitIndex, 6));
                    lastLabelLine = bitIndex;
                }
            }
            writer.write(lineOut.toString());
            lineOut.delete(0, lineOut.length());
            lineCount++;
        }

        private void writeIndented(String text) throws IOException {
            writer.write("                    ");
            writer.write(text);
            lineCount++;
        }

        final void markLine(int line) {
            if(line == lastLine)
                return;
            if(line == lastLine + 1) {
                rangeEnd = line;
            } else {
                closeRange();
                pendingRange.append(lastLine == -1 ? ':' : ',');
                pendingRange.append(line);
                start = line;
            }
            lastLine = line;
        }

        /**
         * A range of two lines is written as a pair with a comma, longer ranges with a dash.
         */
        private void closeRange() {
            if(rangeEnd == -1)
                return;
            pendingRange.append(rangeEnd - start == 1 ? ',' : '-');
            pendingRange.append(rangeEnd);
            rangeEnd = -1;
        }

        /**
         * Inside a block the byte column takes 8 characters, so 8 fewer padding characters are
         * added. When lines were marked, the text is padded to the list column, the list appended
         * and then cleared back to its prefix; text longer than the padding gets none.
         */
        private void endLine() throws IOException {
            if(bitIndex > -2)
                remaining -= 8;
            if(lastLine >= 0) {
                closeRange();
                if(remaining > 0)
                    lineOut.append(PADDING, 0, remaining);
                lineOut.append(pendingRange);
                pendingRange.delete(prefixLength, pendingRange.length());
                lastLine = -1;
            }
            lineOut.append('\n');
            flushLine();
            remaining = PADDING.length;
        }

        final void write(char c) throws IOException {
            lineOut.append(c);
            remaining--;
        }

        final void write(String text) throws IOException {
            lineOut.append(text);
            remaining -= text.length();
        }

        final void writeln(String text) throws IOException {
            lineOut.append(text).append('\n');
            flushLine();
            remaining = PADDING.length;
        }

        /**
         * Skip lines start with the sample offset from setLineStart in the left column.
         */
        final void skipSpace(int count) throws IOException {
            prefixOut.append(lineOffset);
            write(new StringBuffer("skip SPACE(").append(count).append(")").toString());
            endLine();
        }

        final void writeSkipSpace(int count) throws IOException {
            write(new StringBuffer(" | skip SPACE(").append(count).append(")").toString());
        }

        final void skipMark(int count) throws IOException {
            prefixOut.append(lineOffset);
            write(new StringBuffer("skip MARK(").append(count).append(")").toString());
            endLine();
        }

        final void writeSkipMark(int count) throws IOException {
            write(new StringBuffer(" | skip MARK(").append(count).append(")").toString());
        }

        final void skipData(int count) throws IOException {
            prefixOut.append(lineOffset);
            write(new StringBuffer("skip ......[").append(count).append("]").toString());
            endLine();
        }

        /**
         * Adds markPos,length to the left column, the length running from markPos to the end of
         * the current line: markPos 1000, pos 1200 and len 50 give 1000,250.
         */
        final void setBlockRange(int line, int pos, int len) throws IOException {
            super.setBlockRange(line, pos, len);
            prefixOut.append(markPos).append(',').append(pos + len - markPos);
        }

        final void setBlockTail(int pos, int len) throws IOException {
            super.setBlockTail(pos, len);
            prefixOut.append(markPos).append(',').append(pos + len - markPos);
        }

        /**
         * Ends the current line and starts a continuation line for the next frame.
         */
        final void writeHeader() throws IOException {
            endLine();
            write(" | ");
        }

        /**
         * Marks the start bit with ?: and fills the remaining fields with placeholders.
         */
        final String startBit(int bits, boolean parity) throws IOException {
            write("?:");
            writePadding(0, bits, parity);
            return "StartBIT<";
        }

        /**
         * Marks the failing bit and fills the rest: with 8 bits and no parity, bit 3 prints ? then
         * four _ and :_, and returns BIT#3<; with parity, bit 8 prints ?? and returns ParityBIT<.
         */
        final String bitField(int bit, int bits, boolean parity) throws IOException {
            write(parity && bit == bits ? "??" : "?");
            writePadding(bit + 1, bits, parity);
            if(parity && bit == bits)
                return "ParityBIT<";
            return new StringBuffer("BIT#").append(bit).append("<").toString();
        }

        private void writePadding(int from, int bits, boolean parity) throws IOException {
            for(; from < bits; from++)
                write('_');
            if(parity && from == bits) {
                write(":__");
                from++;
            }
            if(from == bits + (parity ? 1 : 0))
                write(":_");
        }

        /**
         * Restores the saved position and pads the line by the width a full frame would have
         * taken.
         */
        final void endBit(int bits, boolean parity) throws IOException {
            super.endBit(bits, parity);
            write(Log.repeat(' ', bits + (parity ? 15 : 12)));
        }

        /**
         * The label [Start:#n line,offset,length] is followed by the rule cut so the line matches
         * the width of the full rule string; the length runs from the block start offset to the
         * end of the current line. It then enters block mode for the byte column.
         */
        final void startBlock(int block, int line, int pos, int len) throws IOException {
            super.startBlock(block, line, pos, len);
            scratch.append("[Start:#").append(Log.pad('0', block, 3)).append(' ').append(startLine).append(',').append(startOffset).append(',').append(pos - startOffset + len).append("] ");
            String s = takeString(scratch);
            lineOut.append(s);
            lineOut.append(" +------------------------------------------------".substring(s.length())).append('\n');
            flushLine();
            remaining = PADDING.length;
            bitIndex = -1;
            lastLabelLine = -1;
        }

        /**
         * Advances the byte counter, so the next flushed line shows a new byte number.
         */
        final void writeByteValue(int value) throws IOException {
            write(" -> 0x");
            write(Log.hex(value, 1));
            bitIndex++;
        }

        /**
         * Puts markPos, length and result code into the left column, then writes the result block
         * with a label built from detail, or a plain label when detail is null.
         */
        final void logResult(int result, String suffix, String detail, String summary, int bytes, int limit, int parityValue, boolean parityError, int line, int pos, int len, String text) throws IOException {
            prefixOut.append(markPos).append(',').append(pos + len - markPos).append(',');
            // The identity comparison matches because parseFskLines passes this same string
            // literal; that pass-style ending is recorded as code 6 while the footer still uses
            // result 3.
            if(result == 3 && suffix == " -> pass (block terminal)")
                prefixOut.append(6);
            else
                prefixOut.append(result);
            String label;
            if(detail == null)
                label = buildLabel(result, pos, len);
            else
                label = buildNamedLabel(result, detail, pos, len, text);
            writeResult(result, suffix, label, summary, bytes, limit, parityValue, parityError);
        }

        /**
         * Like logResult, but the sample range comes from blockPos and blockLen set by
         * setBlockRange or setBlockTail, and only result 5 adds its code to the left column. A
         * null detail gives no label, and a null text gives a label without the quoted line.
         */
        final void logResultText(int result, String suffix, String detail, String summary, int bytes, int limit, int parityValue, boolean parityError, String text) throws IOException {
            if(result == 5)
                prefixOut.append(',').append(result);
            String label;
            if(detail == null)
                label = null;
            else
            if(text == null)
                label = buildNamedLabel(result, detail, blockPos, blockLen, text);
            else
            if(detail == null)
                label = buildLabel(result, blockPos, blockLen);
            else
                label = buildNamedLabel(result, detail, blockPos, blockLen, text);
            writeResult(result, suffix, label, summary, bytes, limit, parityValue, parityError);
        }

        /**
         * A normal block end at a gap: label and footer use result 0 and no limit is shown.
         */
        final void logEnd(int result, String suffix, String summary, int bytes, int parityValue, boolean parityError) throws IOException {
            writeResult(0, suffix, buildLabel(0, blockPos, blockLen), summary, bytes, 0, parityValue, parityError);
        }

        /**
         * Adds code 5 to the left column and writes a FatalERROR result with no label or summary.
         */
        final void logFatal(int bytes, int limit, int parityValue, boolean parityError) throws IOException {
            prefixOut.append(',').append(5);
            writeResult(5, "*** FatalERROR ***", null, null, bytes, limit, parityValue, parityError);
        }

        /**
         * Finishes the current line with the suffix, then writes indented label, summary, byte
         * count and parity warning lines and a footer, and echoes the result to the console when
         * echo is set.
         */
        private void writeResult(int result, String suffix, String label, String summary, int bytes, int limit, int parityValue, boolean parityError) throws IOException {
            String endLabel = MESSAGE_LABELS[1][result];
            if(suffix != null)
                write(suffix);
            endLine();
            // The bytes of this block are added to baseLine so the next block continues the
            // numbering, and bitIndex -2 turns the byte column off until the next startBlock.
            if(bitIndex >= 0)
                baseLine += bitIndex + 1;
            bitIndex = -2;
            if(label != null) {
                scratch.append("        ").append(label);
                writeIndented(takeString(scratch));
            }
            if(summary != null) {
                scratch.append("         |   >> ").append(summary).append('\n');
                writeIndented(takeString(scratch));
            }
            if(bytes > 0) {
                // Shows n / limit byte, or n byte when there is no limit.
                scratch.append("         |   >> ").append(bytes);
                if(limit != 0)
                    scratch.append(" / ").append(limit);
                scratch.append(" byte\n");
                writeIndented(takeString(scratch));
            }
            if(bytes > 0 && parityValue >= 0 && parityError) {
                writeIndented("         |   ******************************\n");
                writeIndented("         |   ** WARNING : PARITY ERROR ***\n");
                writeIndented("         |   ******************************\n");
            }
            String tail = endLabel == null ? "" : new StringBuffer(" [").append(endLabel).append("]").toString();
            // The rule is cut so that rule and tail together take 42 characters after the 8-space
            // indent; a tail of [End] with its space is 6 characters and leaves a 36-character
            // rule.
            scratch.append("        ").append(" +------------------------------------------------".substring(0, 50 - 8 - tail.length())).append(tail).append('\n');
            writeIndented(takeString(scratch));
            if(!echo)
                return;
            printResult(result, summary, bytes, limit, parityValue, parityError);
        }

        /**
         * The label carries curLine, curPos and a length from curPos to the end of the given
         * range: curPos 1000, pos 1200 and len 50 give 250.
         */
        private String buildLabel(int result, int pos, int len) {
            scratch.append(" | * [").append(MESSAGE_LABELS[0][result]).append(' ').append(curLine).append(',').append(curPos).append(',').append(pos - curPos + len).append("]\n");
            return takeString(scratch);
        }

        /**
         * detail follows the result label directly, and text, when present, is quoted with its
         * tabs turned into spaces.
         */
        private String buildNamedLabel(int result, String detail, int pos, int len, String text) {
            scratch.append(" | * [").append(MESSAGE_LABELS[0][result]).append(detail).append(' ').append(curLine).append(',').append(curPos).append(',').append(pos - curPos + len);
            if(text != null)
                scratch.append(" \"").append(text.replace('\t', ' ')).append('"');
            scratch.append("]\n");
            return takeString(scratch);
        }
    }

    /**
     * Console-only printer and base class of FileLogger. It keeps the line and sample positions
     * the parser reports, its output methods do nothing, and results reach the console through
     * printResult when echo is set (fatal results even without it).
     */
    static class LogPrinter {
        protected final boolean echo;
        /**
         * lineOffset is the sample offset of the current run for skip lines; startLine and
         * startOffset mark where the block began.
         */
        protected int lineOffset = 0;
        protected int startLine = 1;
        protected int startOffset = 0;
        /**
         * markPos starts the sample ranges printed in the left column, and curLine and curPos
         * locate the bit a label refers to.
         */
        protected int markPos = 0;
        protected int curLine = 0;
        protected int curPos = 0;
        protected int blockLine = 0;
        /**
         * blockPos and blockLen give the range used by logResultText and logEnd.
         */
        protected int blockPos;
        protected int blockLen = 0;
        /**
         * One saved position for endBit to restore.
         */
        private int savedLine;
        private int savedPos;

        LogPrinter(boolean echo) {
            this.echo = echo;
        }

        void markLine(int line) {
        }

        void write(char c) throws IOException {
        }

        void write(String text) throws IOException {
        }

        void writeln(String text) throws IOException {
        }

        final void setLineStart(int line, int offset) {
            lineOffset = offset;
        }

        void skipSpace(int count) throws IOException {
        }

        void writeSkipSpace(int count) throws IOException {
        }

        void skipMark(int count) throws IOException {
        }

        void writeSkipMark(int count) throws IOException {
        }

        void skipData(int count) throws IOException {
        }

        /**
         * Resets every position to the start of a new space run: block start, current bit, range
         * start and block range with length 0.
         */
        final void setBlockStart(int line, int pos) {
            curLine = line;
            startLine = line;
            curPos = pos;
            markPos = pos;
            startOffset = pos;
            blockLine = line;
            blockPos = pos;
            blockLen = 0;
        }

        /**
         * Saves the current bit position for endBit and moves it and the range start to the given
         * place; there is one saved level, so a second push before endBit replaces it.
         */
        final void pushPosition(int line, int pos) throws IOException {
            savedLine = curLine;
            savedPos = curPos;
            curLine = line;
            curPos = pos;
            markPos = pos;
        }

        final void setPosition(int line, int pos) throws IOException {
            curLine = line;
            curPos = pos;
        }

        void setBlockRange(int line, int pos, int len) throws IOException {
            blockLine = line;
            blockPos = pos;
            blockLen = len;
        }

        void setBlockTail(int pos, int len) throws IOException {
            blockPos = pos;
            blockLen = len;
        }

        void writeHeader() throws IOException {
        }

        String startBit(int bits, boolean parity) throws IOException {
            return "";
        }

        String bitField(int bit, int bits, boolean parity) throws IOException {
            return "";
        }

        void endBit(int bits, boolean parity) throws IOException {
            curLine = savedLine;
            curPos = savedPos;
        }

        void startBlock(int block, int line, int pos, int len) throws IOException {
            // The echo starts a console line that printResult completes for the block.
            if(echo)
                Log.print("Start ----------------------------------");
        }

        final void newLine() {
            if(echo)
                Log.print('\n');
        }

        void writeByteValue(int value) throws IOException {
        }

        void logResult(int result, String suffix, String detail, String summary, int bytes, int limit, int parityValue, boolean parityError, int line, int pos, int len, String text) throws IOException {
            if(!echo)
                return;
            printResult(result, summary, bytes, limit, parityValue, parityError);
        }

        void logResultText(int result, String suffix, String detail, String summary, int bytes, int limit, int parityValue, boolean parityError, String text) throws IOException {
            if(!echo)
                return;
            printResult(result, summary, bytes, limit, parityValue, parityError);
        }

        void logEnd(int result, String suffix, String summary, int bytes, int parityValue, boolean parityError) throws IOException {
            if(!echo)
                return;
            printResult(0, summary, bytes, 0, parityValue, parityError);
        }

        void logFatal(int bytes, int limit, int parityValue, boolean parityError) throws IOException {
            printResult(5, null, bytes, limit, parityValue, parityError);
        }

        /**
         * Prints a block result to the console: the summary, the byte count with its limit, and
         * the parity sense with a warning on parity errors.
         */
        protected static void printResult(int result, String summary, int bytes, int limit, int parityValue, boolean parityError) {
            if(bytes == 0) {
                // A result with no bytes prints seven backspace characters followed by Cancel.
                Log.println("\b\b\b\b\b\b\b Cancel");
            } else {
                if(summary != null)
                    Log.println(new StringBuffer("| ").append(summary).toString());
                Log.print(new StringBuffer("| ").append(bytes).append(limit == 0 ? " byte" : new StringBuffer(" / ").append(limit).append(" byte").toString()).toString());
                if(parityValue >= 0) {
                    Log.print(parityValue == 0 ? "\t-even" : "\t-odd");
                    if(parityError)
                        Log.print("\n| *** WARNING : PARITY ERROR ***");
                }
                Log.print('\n');
            }
            String endLabel;
            if((endLabel = MESSAGE_LABELS[1][result]) == null)
                return;
            // The footer is 39 characters for any end label: the dashes shrink as the label grows.
            // Result 6 has no label and prints none.
            Log.println(new StringBuffer().append("+---------------------------------------".substring(0, 40 - endLabel.length() - 2)).append(" ").append(endLabel).toString());
        }
    }

    /**
     * Parses the code list of the -fsk option and steps through it. Entries of bitMasks are either
     * a frame code (0 to 0xFF) or a repeat marker 0x1000000 | total << 16 | left << 8 | start, and
     * -1 marks unused slots. next() returns codes in order, jumping back at markers until their
     * count runs out and wrapping to the first entry after the last, so the sequence repeats for
     * as many blocks as the input holds.
     */
    static final class FskCode {
        private int[] bitMasks;
        /**
         * counts holds a byte limit per block counter and parityFlags the blocks whose count was
         * negative; both stay null when the option has no comma.
         */
        int[] counts;
        boolean[] parityFlags;
        /**
         * bitIndexes holds the ordinal of each code among the code entries, shown as -fsk(n) in
         * the description.
         */
        private int[] bitIndexes;
        private int cursor;
        int currentCode;
        private int currentIndex;
        /**
         * counter numbers the blocks from 1 and is never reset, so it indexes counts by block
         * order, not by code position.
         */
        int counter;
        String description;

        /**
         * The option text is codes, optionally followed by a comma and the count list. An empty
         * code part falls back to 9A, and a code list that yields no entry, or a '<' without two
         * digits, is a ReportException.
         */
        FskCode(String text) throws NumberFormatException, ReportException {
            int commaIndex = text.indexOf(',');
            String codes = commaIndex == -1 ? text : text.substring(0, commaIndex);
            if(codes.equals(""))
                codes = "9A";
            bitMasks = new int[32];
            Arrays.fill(bitMasks, -1);
            int count = 0;
            int[] loopStarts = new int[bitMasks.length];
            int depth = 0;
            // ':' opens a repeat, '<nn' closes it with a repeat count, other pairs are hex codes
            while(true) {
                // ':' opens a group only when at least three characters remain; otherwise parsing
                // stops there.
                if(codes.startsWith(":")) {
                    if(codes.length() >= 3) {
                        loopStarts[depth++] = count;
                        codes = codes.substring(1);
                        continue;
                    }
                } else {
                    if(codes.startsWith("<")) {
                        if(codes.length() < 3)
                            throw new ReportException("FskUtil", "FSK CODE Error");
                        // nn is two hex digits: :0A1B<03 gives codes 0A and 1B followed by the
                        // marker 0x1030300, which makes the pair run three times.
                        int repeat = Integer.parseInt(codes.substring(1, 3), 16);
                        // A '<' without an open group repeats from the first entry.
                        if(depth == 0)
                            loopStarts[depth++] = 0;
                        depth--;
                        bitMasks[count++] = 0x1000000 | repeat << 16 | repeat << 8 | loopStarts[depth];
                        codes = codes.substring(3);
                        continue;
                    }
                    // A full array of 32 entries stops hex parsing; leftover text is then ignored
                    // unless groups are still open, which is an error.
                    if(codes.length() >= 2 && count != bitMasks.length) {
                        bitMasks[count++] = Integer.parseInt(codes.substring(0, 2), 16);
                        codes = codes.substring(2);
                        continue;
                    }
                    // Groups still open at the end get a marker whose count fields are 0, which
                    // next() runs as 256 passes.
                    while(depth > 0) {
                        if(count == bitMasks.length)
                            throw new ReportException("FskUtil", "FSK CODE Error");
                        depth--;
                        bitMasks[count++] = 0x1000000 | loopStarts[depth];
                    }
                }
                break;
            }
            if(bitMasks[0] == -1)
                throw new ReportException("FskUtil", "FSK CODE Error");
            // The count list becomes one slot per entry, starting at block 1, and empty entries
            // skip a slot: 16,,-32 gives a limit of 16 for block 1, none for block 2, and 32 for
            // block 3 with its flag set.
            if(commaIndex >= 0) {
                counts = new int[32];
                parityFlags = new boolean[32];
                String list = new StringBuffer().append(text.substring(commaIndex + 1)).append(",").toString();
                int slot = 0;
                int from = 0;
                int end;
                while((end = list.indexOf(',', from)) != -1) {
                    if(end > from) {
                        String entry = list.substring(from, end);
                        int colon;
                        // n:value moves the slot to block n (values below 1 give block 1), and
                        // later entries continue from there.
                        if((colon = entry.indexOf(':')) >= 0 && (slot = Integer.parseInt(entry.substring(0, colon)) - 1) < 0)
                            slot = 0;
                        int value = Integer.parseInt(entry.substring(colon + 1));
                        // The arrays grow in steps of 16 until the slot fits.
                        while(slot >= counts.length) {
                            counts = Log.growInts(counts, 16);
                            parityFlags = Log.growFlags(parityFlags, 16);
                        }
                        if(value < 0) {
                            counts[slot] = -value;
                            parityFlags[slot] = true;
                        } else {
                            counts[slot] = value;
                        }
                    }
                    from = end + 1;
                    slot++;
                }
            }
            // For codes 0A, 1B and marker <03 the indexes are 0 and 1; markers get none and keep
            // 0.
            bitIndexes = new int[bitMasks.length];
            int index = 0;
            for(int i = 0; i < bitMasks.length && bitMasks[i] != -1; i++) {
                if((bitMasks[i] & ~0xffffff) != 0x1000000) {
                    bitIndexes[i] = index;
                    index++;
                }
            }
        }

        /**
         * Returns the counter after taking the code at the cursor and building the description;
         * the cursor is then advanced past any repeat markers, so the next call already sees the
         * following code.
         */
        final int next() {
            currentCode = bitMasks[cursor];
            currentIndex = bitIndexes[cursor];
            description = new StringBuffer("[#").append(Log.pad('0', ++counter, 3)).append(":-fsk(").append(currentIndex).append(")=").append(Log.hex(currentCode, 1)).toString();
            for(int i = bitMasks.length - 1; i > 0; i--) {
                if((bitMasks[i] & ~0xffffff) == 0x1000000) {
                    // Each marker adds its current pass number: with both fields reduced by 1
                    // modulo 256, total + 1 - left equals total - left + 1. For <03 the passes
                    // read 1, 2 and 3, and for a count of 0 they run 1 to 256.
                    int total = (bitMasks[i] >>> 16 & 0xff | 0x100) - 1 & 0xff;
                    int left = (bitMasks[i] >>> 8 & 0xff | 0x100) - 1 & 0xff;
                    description = new StringBuffer().append(description).append(",").append(Log.hex(total + 1 - left, 2).substring(1, 4)).toString();
                }
            }
            description = new StringBuffer().append(description).append("] ").toString();
            int entry = ++cursor == bitMasks.length ? -1 : bitMasks[cursor];
            // repeat markers: count down and jump back, or reset and move on
            while((entry & ~0xffffff) == 0x1000000) {
                int left;
                // left reaching 0 means the group has run total times: the marker's left field is
                // refilled from total and the cursor moves past it, wrapping to the first entry at
                // the end. Otherwise the decremented left is stored and the cursor jumps to the
                // group start held in the low byte. With <03 the body runs three times; a count of
                // 0 decrements to 255 first, so its body runs 256 times.
                if((left = (entry >>> 8) - 1 & 0xff) == 0) {
                    bitMasks[cursor] = entry & 0x1ff00ff | (entry & 0xff0000) >>> 8;
                    if(++cursor != bitMasks.length && (entry = bitMasks[cursor]) != -1)
                        continue;
                    cursor = 0;
                    entry = bitMasks[0];
                    continue;
                }
                int updated = entry & 0x1ff00ff | left << 8;
                bitMasks[cursor] = updated;
                entry = updated;
                cursor = updated & 0xff;
                break;
            }
            // The end of the array or an unused slot wraps the sequence back to the first entry.
            if(cursor == bitMasks.length || entry == -1)
                cursor = 0;
            return counter;
        }
    }
}
