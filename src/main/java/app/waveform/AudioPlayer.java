/*
 * Plays a byte array of 8-bit mono samples centred on 0x80 through a SourceDataLine on its own
 * thread, which start() creates and exit() ends. The control methods only set fields that the loop
 * in run reads: seek sets the read position and unpauses, pause and exit flip the volatile flags,
 * and setShift sets the attenuation. Each pass writes about 10 ms of audio, or silence while
 * paused. The listener gets the position through StateUpdater every eighth of a second of samples,
 * and -1 when the data runs out.
 */
package app.waveform;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import hal8999.util.Log;
import hal8999.swing.StateUpdater;

public final class AudioPlayer implements Runnable {
    private final byte[] samples;

    private final int bufferSize;

    private int pos;
    private int shift;
    private final int step;
    private int nextNotify;

    private SourceDataLine line;
    private final AudioFormat format;
    private final int chunkBytes;
    private final int lowWater;

    private Thread thread;

    private volatile boolean running;
    private volatile boolean paused;

    private final FskEditor.EditorListener listener;

    public AudioPlayer(byte[] samples, int sampleRate,
                       FskEditor.EditorListener listener) {
        this.listener = listener;

        this.samples = samples;
        // With one byte per frame, 44100 Hz gives a step of 5512 samples, an eighth of a second.
        step = sampleRate / 8;
        // The line is unsigned 8-bit mono, so silence is 0x80.
        format = new AudioFormat(sampleRate, 8, 1, false, true);
        int frameSize = format.getFrameSize();
        // At 44100 Hz this gives chunkBytes 441 (10 ms), bufferSize 4410 (100 ms) and lowWater
        // 882, which is two chunks.
        chunkBytes = frameSize * sampleRate * 10 / 1000;
        bufferSize = frameSize * sampleRate * 100 / 1000;
        lowWater = chunkBytes << 1;

        // Starts paused, so the thread writes silence until the first seek.
        paused = true;
        running = true;
    }

    public final void seek(int from) {
        pos = from;
        // Rounded down to a multiple of step, so the first chunk after a seek already passes it
        // and reports; from 6000 with step 5512 gives 5512.
        nextNotify = from / step * step;
        paused = false;
    }

    public final void pause() {
        paused = true;
    }

    public final boolean isPlaying() {
        return !paused;
    }

    public final void setShift(int n) {
        shift = n;
    }

    public final void exit() {
        running = false;
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        try {
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
                                SourceDataLine.class, format));

            int available;
            byte[] chunk = new byte[chunkBytes];

            line.open(format, bufferSize);
            line.start();

            while (running)
            {
                // Less than two chunks of free space means the line is nearly full, so the loop
                // sleeps about one chunk's length instead of spinning.
                if ((available = line.available()) < lowWater)
                {
                    Thread.sleep(10);
                }

                if (paused) {
                    Arrays.fill(chunk, (byte) 0x80); // silent
                    line.write(chunk, 0, chunk.length);
                    continue;
                }

                // At the end of the data the line is drained, playback pauses and the listener
                // gets -1; available is then 0, so this pass writes nothing and later passes write
                // silence.
                if ((available = samples.length - pos) == 0) {
                    line.drain();
                    paused = true;
                    StateUpdater.schedule(listener, -1);
                }

                if (available > chunkBytes) available = chunkBytes;

                for (int ptr = 0; ptr < available; ptr++) {
                    byte b = samples[pos++];
                    // convert signed to unsigned, attenuated by shift
                    b = (byte) (0x80 + (((b & 0x7F) - (~b & 0x80)) >> shift));
                    chunk[ptr] = b;
                }

                line.write(chunk, 0, available);
                // Only the chunk that crosses nextNotify reports, giving the sample index at which
                // that chunk began.
                if (pos >= nextNotify) {
                    nextNotify += step;
                    StateUpdater.schedule(listener, pos - available);
                }
            }

        } catch (LineUnavailableException e) { Log.error(null, e); }
        catch (InterruptedException e) { Log.error(null, e); }
        finally {
            // line stays null if getLine threw, so only a line that was obtained and opened is
            // stopped, flushed and closed.
            if (line != null && line.isOpen()) {
                line.stop();
                line.flush();
                line.close();
            }
        }

        System.out.println("Player : exit");
    }
}
