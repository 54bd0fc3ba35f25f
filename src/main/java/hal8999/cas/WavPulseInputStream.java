/*
 * Turns a WAV file into a stream of unsigned 8-bit samples centred on 128, and from those into
 * lengths of signal pulses. The constructor reads the WAV format and picks a SampleReader for the
 * bit depth. read() passes each sample through a gain table, a moving-average low pass and, when
 * enabled, a high pass that subtracts a window mean. convertWav copies the filtered stream into a
 * new WAV, and the PulseRunReader subclasses wrap an instance to count samples between midline
 * crossings and record each run's amplitude.
 */
package hal8999.cas;

import app.waveform.FskEditor;
import hal8999.cas.FskUtil.FileHeader;
import hal8999.cas.FskUtil.Options;
import hal8999.util.Log;
import hal8999.util.ReportException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * close sets input to null, which makes later close calls do nothing.
 */
public final class WavPulseInputStream extends InputStream { private InputStream input;

    private int sampleRate;

    /**
     * Number of samples to deliver; for 16- and 24-bit data the constructor divides the format's
     * length value by the sample width in bytes.
     */
    private long frameCount;

    /**
     * Samples delivered so far; read stops at frameCount even if the input holds more bytes.
     */
    private long framesRead;

    private SampleReader sampleReader;

    /**
     * One of gainTables, chosen by options.amplitude.
     */
    private int[] gainMap;

    /**
     * Ring buffer of the last smoothLength gained samples. smoothSum always equals its total, so
     * each read updates the mean in constant time.
     */
    private int[] smoothBuffer;

    private int smoothLength;

    private int smoothSum;

    private int smoothIndex;

    /**
     * High-pass window; it stays null when options.highPass is 0, which disables that stage.
     */
    private int[] envelopeBuffer;

    private int envelopeLength;

    private int envelopeSum;

    private int envelopeIndex;

    private int envelopeOffset;

/**
 * Writes a WAV header with the source rate and sample count, then every filtered byte, and returns
 * a label such as "[44100Hz]". IOException and ReportException both leave as a ReportException
 * carrying inFile, and the file stream is closed in every case.
 */
public static String convertWav(final BufferedOutputStream out, final File inFile, final Options options) throws ReportException {
  WavPulseInputStream in = null;
  FileInputStream stream = null;

  try {
    in = new WavPulseInputStream(new BufferedInputStream(stream = new FileInputStream(inFile)), options);
    FskEditor.writeWavHeader(out, in.getSampleRate(), (int)in.getFrameLength());

    int i;

    while ((i = in.read()) >= 0) {
      out.write(i);
    }

    return new StringBuffer("[").append(in.getSampleRate()).append("Hz]").toString();

  } catch (IOException e) {
    throw new ReportException("WisUtil", e, inFile);
  } catch (ReportException ee) {
    throw new ReportException(ee, inFile);
  } finally {
     if (stream != null) {
       try {
         stream.close();
       } catch (IOException e2) {
         Log.error("WisUtil", e2);
       }
     }
  }
}

    public WavPulseInputStream(final InputStream in, final FileHeader header) throws IOException, ReportException {
        this(in, header.options);
    }

    public WavPulseInputStream(final InputStream in, final Options options) throws IOException, ReportException {
        final int bitMode;

        input = in;

        // value[0] is the sample rate, value[1] the bits per sample, and value[2] a length that is
        // divided by the sample width below.
        final int[] value = FskEditor.readWavFormat("WavInputStream", input, -1);

        sampleRate = value[0];
        bitMode = value[1];
        frameCount = value[2];

        Log.print(new StringBuffer("\nWavInputStream : ").append(bitMode).append("bit mode").toString());

        if (bitMode == 8) {
            sampleReader = new Sample8Reader(input);
        } else if (bitMode == 16) {
            sampleReader = new Sample16Reader(input);
            frameCount /= 2;
        } else if (bitMode == 24) {
            sampleReader = new Sample24Reader(input);
            frameCount /= 3;
        } else {
            throw new ReportException("WisUtil", "Unsupported Format");
        }

        // options.amplitude must be 0 or 1: 0 passes samples through, and 1 multiplies their
        // distance from 128 by four.
        gainMap = gainTables[options.amplitude];

        switch (options.freqIndex) {
            case 1:
                // The averaging window grows with the rate over a per-mode base frequency, times
                // options.lowPass, plus one. Example: 44100 Hz in the default mode with lowPass 1
                // gives 4.59, truncated to 4, so the window is 5 samples.
                smoothLength = (int)((sampleRate / 14400D) * options.lowPass) + 1;
                break;

            case 2:
                smoothLength = (int)((sampleRate / 19200D) * options.lowPass) + 1;
                break;

            case 3:
                smoothLength = (int)((sampleRate / 4000D) * options.lowPass) + 1;
                break;

            default:
                smoothLength = (int)((sampleRate / 9600D) * options.lowPass) + 1;
                break;
        }

        smoothBuffer = new int[smoothLength];

        // Priming with 128 makes the first outputs start at the midline instead of rising from 0.
        Arrays.fill(smoothBuffer, 128);

        smoothSum = 128 * smoothLength;

        // With highPass 0, envelopeBuffer stays null and read returns the low-pass output.
        if (options.highPass == 0) {
            return;
        }

        switch (options.freqIndex) {
            case 1:
                // Half-window length in samples, again per mode; e.g. 44100 / 2400 = 18 in the
                // default mode.
                envelopeOffset = sampleRate / 3600;
                break;

            case 2:
                envelopeOffset = sampleRate / 4800;
                break;

            case 3:
                envelopeOffset = sampleRate / 1000;
                break;

            default:
                envelopeOffset = sampleRate / 2400;
                break;
        }

        // The window spans 2 * offset + 1 samples, 37 in that example, centred on one sample.
        envelopeLength = (envelopeOffset << 1) + 1;
        envelopeBuffer = new int[envelopeLength];

        Arrays.fill(envelopeBuffer, 128);

        envelopeSum = 128 * envelopeLength;
        // envelopeOffset becomes the read position one past the write index, and both then advance
        // together. The slot read after each write therefore holds the sample written offset steps
        // earlier, the window's centre. With 37 slots and offset 18, write index 0 pairs with slot
        // 19, which was written 18 samples ago.
        envelopeOffset++;
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    public final long getFrameLength() {
        return frameCount;
    }

    @Override
    public final int read() throws IOException {
        // Ends at frameCount samples or at the end of the input, whichever comes first.
        if (framesRead >= frameCount) {
            return -1;
        }

        int sample  = sampleReader.read();

        if (sample == -1) {
            return -1;
        }

        framesRead++;
        sample = gainMap[sample];
        // Removes the oldest sample from the running sum before storing the new one, so smoothSum
        // stays the window total.
        smoothSum += sample - smoothBuffer[smoothIndex];
        smoothBuffer[smoothIndex] = sample;

        sample = smoothSum / smoothLength;

        smoothIndex = (smoothIndex + 1) % smoothLength;

        if (envelopeBuffer == null) {
            return sample;
        }

        envelopeSum += sample - envelopeBuffer[envelopeIndex];
        envelopeBuffer[envelopeIndex] = sample;
        // Centre sample minus window mean, shifted back to 128, which removes slow drift. Example:
        // centre 200 with mean 150 gives 178; results outside 0..255 are clamped below.
        sample = (envelopeBuffer[envelopeOffset] + 128) - envelopeSum / envelopeLength;
        envelopeIndex = (envelopeIndex + 1) % envelopeLength;
        envelopeOffset = (envelopeOffset + 1) % envelopeLength;

        if (sample > 255) {
            sample = 255;
        } else if (sample < 0) {
            sample = 0;
        }

        return sample;
    }

    @Override
    public final void close() throws IOException {
        if (input == null) {
            return;
        }

        input.close();
        input = null;
    }

    /**
     * Returns half-wave lengths: each call reports one run of samples above 128 or one run at or
     * below 128, ending when the sign changes. Example: 200, 210, 100, 90, 190 returns 2, then 2.
     * runLength is the peak minus 127 for a positive run (83 here) and 128 minus the trough for a
     * negative run (38 here).
     */
    public static final class PositivePulseReader extends PulseRunReader {

        /**
         * At most one of the two counters is nonzero at a time, so together they show which half
         * is in progress.
         */
        private int positiveCount = 0;

        private int negativeCount = 0;

        private int max = 128;

        private int min = 127;

        public PositivePulseReader(final WavPulseInputStream source) {
            super(source);
        }

        @Override
        public final int read() throws IOException {
            int sample;

            for(;;) {
                if ((sample = source.read()) == -1) {

                    // At the end of input, returns the unfinished run negated, or 0 if nothing was
                    // pending, so a value of 0 or less marks the end.
                    return -(positiveCount + negativeCount);
                }

                if (sample > 128) {
                    if (negativeCount == 0) {
                        positiveCount++;

                        if (sample > max) {
                            max = sample;
                        }

                        continue;
                    }

                    // A positive sample after a negative run ends that run and is counted as the
                    // first sample of the next run.
                    final int total = positiveCount + negativeCount;

                    runLength = max - min;

                    positiveCount = 1;
                    negativeCount = 0;
                    max = sample;
                    min = 127;

                    return total;
                }

                // Negative samples before any positive one form the first run; 128 counts as
                // negative.
                if (positiveCount == 0) {
                    negativeCount++;

                    if (sample < min) {
                        min = sample;
                    }
                } else {
                    // A sample at or below 128 after a positive run ends that run.
                    break;
                }
            }

            final int total = positiveCount + negativeCount;

            runLength = max - min;

            positiveCount = 0;
            negativeCount = 1;
            max = 128;
            min = sample;

            return total;
        }
    }

    /**
     * Returns full-cycle lengths: samples at or above 128 followed by samples below 128, ending at
     * the first sample of 128 or more after a negative one. Example: 150, 160, 100, 90, 140
     * returns 4 with runLength 160 - 90 = 70, peak to trough. The ending sample is counted in the
     * next cycle.
     */
    public static final class NegativePulseReader extends PulseRunReader {

        private int positiveCount = 0;

        private int negativeCount = 0;

        private int max = 128;

        private int min = 127;

        public NegativePulseReader(final WavPulseInputStream source) {
            super(source);
        }

        @Override
        public final int read() throws IOException {
            for(;;) {
                int sample;

                if ((sample = source.read()) == -1) {

                    return -(positiveCount + negativeCount);
                }

                if (sample < 128) {
                    negativeCount++;

                    if (sample < min) {
                        min = sample;
                    }

                    continue;
                }

                if (negativeCount != 0) {
                    final int total = positiveCount + negativeCount;

                    runLength = max - min;

                    positiveCount = 1;
                    negativeCount = 0;
                    max = sample;
                    min = 127;

                    return total;
                }

                positiveCount++;

                if (sample > max) {
                    max = sample;
                }
            }
        }
    }

    /**
     * Returns full-cycle lengths: samples at or below 128 followed by samples above 128, ending at
     * the first sample at or below 128 after a positive one. Example: 100, 90, 150, 160, 110
     * returns 4 with runLength 160 - 90 = 70. The ending sample starts the next cycle.
     */
    public static final class SinglePulseReader extends PulseRunReader {

        private int positiveCount = 0;

        private int negativeCount = 0;

        private int max = 128;

        private int min = 127;

        public SinglePulseReader(final WavPulseInputStream source) {
            super(source);
        }

        @Override
        public final int read() throws IOException {
            for(;;) {
                int sample;

                if ((sample = source.read()) == -1) {

                    return -(positiveCount + negativeCount);
                }

                if (sample > 128) {
                    positiveCount++;

                    if (sample > max) {
                        max = sample;
                    }

                    continue;
                }

                if (positiveCount == 0) {
                    negativeCount++;

                    if (sample < min) {
                        min = sample;
                    }

                    continue;
                }

                final int total = positiveCount + negativeCount;

                runLength = max - min;

                positiveCount = 0;
                negativeCount = 1;
                max = 128;
                min = sample;

                return total;
            }
        }
    }

    /**
     * read returns a sample count and leaves the matching amplitude in runLength. Read
     * getRunLength before the next read, which overwrites it when it completes a run.
     */
    public abstract static class PulseRunReader {

        protected WavPulseInputStream source;

        protected int runLength;

        public PulseRunReader(final WavPulseInputStream source) {
            this.source = source;
        }

        public final int getSampleRate() {
            return source.getSampleRate();
        }

        public final long getFrameLength() {
            return source.getFrameLength();
        }

        public abstract int read() throws IOException;

        public final int getRunLength() {
            return runLength;
        }

        public final void close() throws IOException {
            source.close();
        }
    }

    /**
     * Yields one unsigned 8-bit sample per call, or -1 at the end of input.
     */
    abstract static class SampleReader {

        protected InputStream input;

        SampleReader(final InputStream in) {
            input = in;
        }

        abstract int read() throws IOException;
    }

    static final class Sample24Reader extends SampleReader {

        Sample24Reader(final InputStream in) {
            super(in);
        }

        @Override
        final int read() throws IOException {
            // Keeps only the third, most significant byte of each little-endian 24-bit sample and
            // skips the first two.
            if (input.read() == -1) {
                return -1;
            }

            if (input.read() == -1) {
                return -1;
            }

            final int sample = input.read();

            if (sample == -1) {
                return -1;
            }

            // Adding 128 modulo 256 turns a signed byte into an unsigned one centred on 128: 0x00
            // becomes 128, 0xFF (-1) becomes 127, and 0x80 (-128) becomes 0.
            return (sample  + 128) & 0xFF;
        }
    }

    static final class Sample16Reader extends SampleReader {

        Sample16Reader(final InputStream in) {
            super(in);
        }

        @Override
        final int read() throws IOException {
            // Drops the low byte; the high byte is converted as in Sample24Reader.
            if (input.read() == -1) {
                return -1;
            }

            final int sample = input.read();

            if (sample == -1) {
                return -1;
            }

            return (sample + 128) & 0xFF;
        }
    }

    static final class Sample8Reader  extends SampleReader {

        Sample8Reader(final InputStream in) {
            super(in);
        }

        @Override
        final int read() throws IOException {
            // 8-bit WAV data is already unsigned, with 128 as its midline.
            return input.read();
        }
    }

    /**
     * Table 0 is the identity; table 1 scales the distance from 128 by four and clamps: 140 gives
     * 176, 100 gives 16, and 200 gives 416, clamped to 255.
     */
    private static final int[][] gainTables = new int[2][256];

    static {

        int i;

        for (i = 256; --i >= 0;) {
            gainTables[0][i] = i;

            int gain = 128 + (((i - 128) << 2));

            if (gain < 0) {
                gain = 0;
            } else if (gain > 255) {
                gain = 255;
            }

            gainTables[1][i] = gain;
        }
    }
}
