/*
 * Holds settings for the recorder and the conversion stages: defaults from the field initializers,
 * overridden by a tab-separated settings file that the constructor reads once. The first token of
 * each line selects the section, one of a "-" keyword, Recorder, Wav2Wav, Wav2Fsk, Fsk2Cmt, an
 * FSK: entry or LookAndFeel. Later tokens on the line are options, up to the first token starting
 * with "//". Any I/O or number error stops the parse and keeps the values read so far. A non-null
 * sourceName then replaces the -SRC directory.
 */
package app.waveform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import hal8999.cas.FskUtil;
import hal8999.util.Log;
import hal8999.util.OptionList;

public final class Config
{
    public int     sampleRate = 22050;
    public boolean guiMode    = false;
    public File    sourceDir;

    public boolean amplify   = false;
    /**
     * Element 0 holds the current choice and is reset to 1 by each Wav2Wav line; the whole array
     * goes to Log.parseOption, and phase, mark and baud follow the same pattern.
     */
    public int[]   lowPassFilter = {1, 0, 1, 2};
    public boolean highPassFilter = false;

    public int[]    phase    = {0, 0, 1, 2};
    public int      abendDelay = 500;
    public boolean  weak = false;
    public OptionList frequency
                             = new OptionList(FskUtil.FREQ_NAMES, 0);
    public int[]     mark = { 0, -3, -2, -1, 0, 1, 2, 3 };

    /**
     * Sizes both fskEntries and the per-index counters in loadSettings, one slot per
     * FskUtil.FREQ_NAMES entry.
     */
    private static final int frequencyCount = FskUtil.FREQ_NAMES.length;
    public int[]   baud       = { 2, 0, 1, 2, 3};
    public boolean parity     = false;

    /**
     * Per frequency index, up to 32 entries of two strings each; the second string defaults to the
     * first when the line gives no second value.
     */
    public String[][][] fskEntries =
                                new String[frequencyCount][32][2];

    public String lookAndFeel;


    public Config(File fskSettings, String sourceName) {
        // sourceDir starts as the working directory, which loadSettings also uses as the fallback
        // for -SRC.
        String workDir = System.getProperty("user.dir");
        sourceDir = new File(workDir);
        loadSettings(fskSettings, workDir, sourceName);
    }


    private void loadSettings(
        File    fskSettings ,
        String  workDir ,
        String  sourceName) {

        // Captures the working-directory default, so a "-SRC" line with no directory, or only a
        // comment, restores it.
        File   defaultFile = sourceDir;

        // Next free entry slot for each frequency index; it is local, so every load starts
        // counting at 0.
        int[]  entryCounts = new int[frequencyCount];
        BufferedReader reader = null;
        try {
            reader = Log.openReader(fskSettings);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) continue;
                StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                // A line made only of tabs yields no tokens and is skipped here.
                if (!tokenizer.hasMoreTokens()) continue;
                String token = tokenizer.nextToken();
                if (token.startsWith("//")) continue;

                // The optional second token is resolved against workDir. Only -SRC acts on it;
                // other dash keywords are read and ignored.
                if (token.startsWith("-")) {
                    String keyword = token;
                    File   dir     = null;
                    if (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (!token.startsWith("//")) {
                            dir = Log.resolveFile(workDir, token);
                        }
                    }
                    if (keyword.equals("-SRC")) {
                        sourceDir = (dir == null) ? defaultFile : dir;
                    }
                }
                else
                if (token.equals("Recorder")) {
                    // Each Recorder line first restores the defaults, so a later Recorder line
                    // replaces an earlier one entirely. Any token other than -gui=0 or -gui=1 is
                    // read as the rate, so "Recorder\t44100\t-gui=1" gives 44100 and GUI mode. A
                    // non-numeric token throws NumberFormatException, which ends the whole load.
                    sampleRate = 22050;
                    guiMode    = false;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.startsWith("//")) break;
                        if (token.equals("-gui=0")) {
                            guiMode = false;
                        }
                        else
                        if (token.equals("-gui=1")) {
                            guiMode = true;
                        }
                        else sampleRate = Integer.parseInt(token);
                    }
                }
                else
                if (token.equals("Wav2Wav")) {
                    // amplify, lowPassFilter[0] and highPassFilter are reset here, but frequency
                    // is not. The last -freq= found on any Wav2Wav, Wav2Fsk or Fsk2Cmt line wins.
                    amplify   = false;
                    lowPassFilter[0] = 1;
                    highPassFilter   = false;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.startsWith("//")) break;
                        if (token.equals("-amp"))  {
                            amplify = true;
                        }
                        else
                        if (token.startsWith("-lpf=")) {
                            lowPassFilter[0] = Log.parseOption(token, 1, lowPassFilter, false);
                        }
                        else
                        if (token.equals("-hpf"))  {
                            highPassFilter = true;
                        }
                        else
                        if (token.startsWith("-freq=")) {
                            frequency.selectValue(Log.getInt(token));
                        }
                    }
                }
                else
                if (token.equals("Wav2Fsk")) {
                    // Only phase[0] and weak are reset; mark[0] and abendDelay keep their earlier
                    // values unless this line sets them.
                    phase[0] = 0;
                    weak = false;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.startsWith("//")) break;
                        if (token.startsWith("-phase="))  {
                            phase[0] = Log.parseOption(token, 0, phase, false);
                        }
                        else
                        if (token.equals("-weak"))  {
                            weak = true;
                        }
                        else
                        if (token.startsWith("-freq=")) {
                            frequency.selectValue(Log.getInt(token));
                        }
                        else
                        if (token.startsWith("-mark="))  {
                            mark[0] = Log.parseOption(token, 0, mark, false);
                        }
                        else
                        if (token.startsWith("-abend="))  {
                            abendDelay = Log.getInt(token, 500);
                        }
                    }
                }
                else
                if (token.equals("Fsk2Cmt")) {
                    // Each Fsk2Cmt line restores baud[0] to 2 and clears parity before reading its
                    // options.
                    baud[0] = 2;
                    parity  = false;
                    while (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (token.startsWith("//")) break;
                        if (token.startsWith("-baud="))  {
                            baud[0] = Log.parseOption(token, 2, baud, false);
                        }
                        else
                        if (token.equals("-parity"))  {
                            parity = true;
                        }
                        else
                        if (token.startsWith("-freq=")) {
                            frequency.selectValue(Log.getInt(token));
                        }
                    }
                }
                else
                if (token.startsWith("FSK:")) {
                    // An index not below frequencyCount, or a 33rd entry for the same index, is
                    // dropped without a message.
                    int index = Log.parseIndex(token);
                    int n;
                    if (index < fskEntries.length &&
                        (n = entryCounts[index]) < fskEntries[index].length) {
                        if (tokenizer.hasMoreTokens()) {
                            token = tokenizer.nextToken();
                            if (!token.startsWith("//"))
                                fskEntries[index][n][0] = token;
                        }
                        // If the second value is missing or is a comment, the first is copied. For
                        // example, "FSK:1\tA" stores {"A", "A"} in the next slot for index 1.
                        if (tokenizer.hasMoreTokens()) {
                            token = tokenizer.nextToken();
                            if (!token.startsWith("//"))
                                fskEntries[index][n][1] = token;
                            else
                                fskEntries[index][n][1] = fskEntries[index][n][0];
                        } else {
                            fskEntries[index][n][1] = fskEntries[index][n][0];
                        }
                        entryCounts[index] = n + 1;
                    }
                }
                else
                if (token.equals("LookAndFeel")) {
                    // Set to an empty string when no value follows or the value is a comment.
                    if (tokenizer.hasMoreTokens()) {
                        token = tokenizer.nextToken();
                        if (!token.startsWith("//"))
                            lookAndFeel = token;
                        else
                            lookAndFeel = "";
                    } else {
                        lookAndFeel = "";
                    }
                }
            }
        } catch (IOException ex) {
            Log.error(null, ex);
        } catch (NumberFormatException ex) {
            // A bad number stops reading the rest of the file; the reader is still closed below.
            Log.error(null, ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.debug(null, ex);
                }
            }
        }

        // Applied after the file is read, so an explicit sourceName always overrides -SRC.
        if (sourceName != null) {
            sourceDir = new File(sourceName);
        }
        Log.info("-SRC", sourceDir.getPath());
    }
}
