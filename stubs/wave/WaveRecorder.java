/*
 * Stand-in for the recording library that no registry serves: a small working replacement with
 * the members the app calls. It records 16-bit PCM from the microphone into a WAV file, reports
 * each buffer's peak level and its state changes on the main thread.
 */
package wave;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.function.Function;

import core.UnitResult;

public class WaveRecorder {
    private static final int HEADER_SIZE = 44;

    private final String path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WaveFormat format;
    private boolean levelEnabled;
    private Function<RecorderState, UnitResult> stateListener;
    private Function<Integer, UnitResult> levelListener;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;

    public WaveRecorder(String path) {
        this.path = path;
    }

    public void setFormat(WaveFormat format) {
        this.format = format;
    }

    public void setLevelEnabled(boolean levelEnabled) {
        this.levelEnabled = levelEnabled;
    }

    public void setStateListener(Function<RecorderState, UnitResult> stateListener) {
        this.stateListener = stateListener;
    }

    public void setLevelListener(Function<Integer, UnitResult> levelListener) {
        this.levelListener = levelListener;
    }

    /** Starts recording anew into the path, replacing what it held. */
    public void start() {
        int bufferSize = AudioRecord.getMinBufferSize(format.sampleRate, format.channelConfig, format.encoding);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, format.sampleRate,
                format.channelConfig, format.encoding, bufferSize);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(() -> record(new byte[bufferSize]));
        thread.start();
        mainHandler.post(() -> stateListener.apply(RecorderState.RECORDING));
    }

    /** Ends the recording; the file is complete, header sizes included, when this returns. */
    public void stop() throws InterruptedException {
        recording = false;
        thread.join();
        audioRecord.stop();
        audioRecord.release();
        mainHandler.post(() -> stateListener.apply(RecorderState.STOP));
    }

    private void record(byte[] buffer) {
        try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            out.setLength(0);
            out.write(header(0));
            int dataSize = 0;
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    dataSize += read;
                    if (levelEnabled) {
                        int level = peak(buffer, read);
                        mainHandler.post(() -> levelListener.apply(level));
                    }
                }
            }
            out.seek(0);
            out.write(header(dataSize));
        } catch (IOException e) {
            Log.e("WaveRecorder", "recording to " + path + " failed", e);
        }
    }

    private static int peak(byte[] buffer, int length) {
        ShortBuffer samples = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        while (samples.hasRemaining()) {
            peak = Math.max(peak, Math.abs(samples.get()));
        }
        return peak;
    }

    /** The canonical 44-byte header of a 16-bit PCM WAV file holding dataSize bytes of samples. */
    private byte[] header(int dataSize) {
        short channels = (short) Integer.bitCount(format.channelConfig);
        short blockAlign = (short) (channels * 2);
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort(channels)
                .putInt(format.sampleRate).putInt(format.sampleRate * blockAlign)
                .putShort(blockAlign).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize)
                .array();
    }
}
