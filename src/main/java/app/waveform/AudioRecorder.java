/*
 * Records mono 8-bit audio from a capture line into a WAV file, in one of two modes. Without a
 * visualizer, execute passes the line straight to AudioSystem.write and blocks until close stops
 * the line. With a visualizer, start runs run on a new thread. That thread writes a header first,
 * sends each buffer it reads to the SpectrumPanel, and appends bytes to the file only after
 * startSaving sets the saving flag. Both modes share the line field, so a close call from another
 * thread ends whichever capture is running.
 */
package app.waveform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import hal8999.util.Log;

public final class AudioRecorder implements Runnable
{
    private File file;
    private int  sampleRate;
    /**
     * Volatile because the line is opened on the recording thread and closed from another thread
     * through close; it stays null until a recording path obtains a line.
     */
    private volatile TargetDataLine line;

    private SpectrumPanel visualizer;
    /**
     * Written by startSaving on the caller's thread and read once per buffer by run, so volatile
     * lets the loop see the change at the next read.
     */
    private volatile boolean saving;

    /**
     * WAVファイルとして録音する場合はこちらを使う。
     *
     * @param file         録音データを保存するファイル。
     * @param sampleRate   録音のサンプリングレート(Hertz)
     */
    public AudioRecorder(File file, int sampleRate) {
        this.file       = file;
        this.sampleRate = sampleRate;
    }


    public final void setVisualizer(SpectrumPanel visualizer) {
        this.visualizer = visualizer;
    }


    /**
     * WAVファイルとして録音する場合はこちらを使う。
     * このメソッドは指定されたファイルに録音を行う。
     *
     * @see javax.sound.sampled.TargetDataLine
     * @see javax.sound.sampled.AudioFileFormat.Type#WAVE
     */
    public final void execute() {
        try {
            // Signed big-endian 8-bit mono at sampleRate; the write below returns only when the
            // line's stream ends, which follows close.
            AudioFormat    format = new AudioFormat(sampleRate, 8, 1, true, true);
            DataLine.Info  info = new DataLine.Info(TargetDataLine.class, format);
            line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(format);
            line.start();
            AudioInputStream
                   inputStream = new AudioInputStream(line);
            AudioSystem.write(inputStream, AudioFileFormat.Type.WAVE, file);
            // Runs only after AudioSystem.write has returned, so it works on the finished file.
            FskEditor.fixWavChunks(file);
        } catch (LineUnavailableException ex) {
            Log.error(null, ex);
        } catch (IOException ex) {
            Log.error(null, ex);
        }
    }


    /**
     * SpectrumPanel付きで録音する場合はこちらを利用する。
     * このメソッドでの録音データをWAVファイルで保存する場合は
     * {@link #startSaving()}をコールする。
     *
     * @see javax.sound.sampled.TargetDataLine
     * @see #startSaving()
     */
    public final void start() {
        Thread thread= new Thread(this);
        thread.start();

    }

    public final void startSaving() {
        saving = true;
    }

    /**
     * With no visualizer set, this falls back to the blocking execute path on the current thread.
     */
    public final void run() {
        if (visualizer == null) {
            execute();
            return;
        }
        // Reset on each run, so a run always starts in preview-only mode and discards buffers
        // until startSaving is called.
        saving = false;
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(
                                new FileOutputStream(file, false));
            // The header is written before any sample is captured, with 0 as its last argument.
            FskEditor.writeWavHeader(outputStream, sampleRate, 0);
            // Unsigned here, unlike the signed format used by execute.
            AudioFormat    format = new AudioFormat(sampleRate, 8, 1, false, true);
            DataLine.Info  info = new DataLine.Info(TargetDataLine.class, format);
            line = (TargetDataLine) AudioSystem.getLine(info);
            // Sized from the buffer size the line reports before it is opened.
            byte[] buffer = new byte[line.getBufferSize()];
            line.open(format);
            line.start();

            // close stops and closes the line, which makes isOpen false and ends the loop. A read
            // can return 0 once the line has stopped, so only positive counts are forwarded.
            while (line.isOpen()) {
                int read = line.read(buffer, 0, buffer.length);
                if (read > 0) {
                    visualizer.setSamples(buffer, read, saving);
                    if (saving) outputStream.write(buffer, 0, read);
                }
            }
        } catch (LineUnavailableException ex) {
            Log.error(null, ex);
        } catch (IOException ex) {
            Log.error(null, ex);
        } finally {
            // The stream is closed and fixWavChunks runs even after an exception, but only if the
            // file was opened.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException ex) {
                    Log.debug(null, ex);
                }
                FskEditor.fixWavChunks(file);
            }
        }
    }


    /**
     * 終了処理を行う。
     * WAVファイルの録音に利用する場合は、録音が完了したタイミングで
     * 呼ぶ。
     * {@link #start()}を使って録音している場合には
     * 録音の停止ボタンの処理でこのメソッドを呼ぶ。
     */
    public final void close() {
        // Covers a call to close before either path has obtained a line.
        if (line == null) return;
        line.stop();
        line.close();
    }
}
