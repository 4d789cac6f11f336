/*
 * Makes a reversed copy of forward.wav in the given folder, optionally evening out its loudness
 * first, on a background thread. runProcessing checks external storage, runs normalize only when
 * asked, deletes any old reverse.wav and then calls reverseAudio, which copies the 44-byte header
 * and writes the samples in reverse order. Each failure is sent to Crashlytics and stores a string
 * resource id in errorMessageRes. In onPostExecute that id and the boolean result go to the weakly
 * held callback, if it still exists.
 */
package app.audio;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import de.teamfunk.android.reversetalk.R;

import util.AudioSamples;

public class ProcessAudioTask extends AsyncTask<Void, Void, Boolean> {

    // String resource ids reported to the callback on failure
    private static final int GENERIC_ERROR_MESSAGE = R.string.toast_processing_failed;
    private static final int NO_EXTERNAL_STORAGE_MESSAGE = R.string.toast_no_external_storage;

    /**
     * Held weakly so a pending task does not keep the callback reachable; if it has been
     * collected, deliverResult drops the result.
     */
    private final WeakReference<ProcessCallback> callbackRef;
    private final File folder;
    private final boolean needsNormalize;

    /**
     * Stays 0 unless a step fails; each failure overwrites it, so the last failure wins.
     */
    private int errorMessageRes;
    private final FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();

    public ProcessAudioTask(ProcessCallback callback, File folder, boolean needsNormalize) {
        this.callbackRef = new WeakReference<>(callback);
        this.folder = folder;
        this.needsNormalize = needsNormalize;
    }

    // Soft limiter: scales a sample relative to the peak amplitude
    private short applyLimiter(final short samp, final short maxAmpCurve) {
        // The gain grows from about 1 at silence to l at the peak. Example with maxAmpCurve 16384:
        // l ≈ 2.0 and k ≈ -1.0, so 16384 becomes 32767 and 8192 becomes 12288. The caller passes
        // only peaks above 1500, so there is no division by zero.
        final double l = (double) Short.MAX_VALUE / maxAmpCurve;
        final double k = 1d - l;
        final double d = Math.abs(samp) / (double) maxAmpCurve;
        return (short) Math.round(samp * (1d - k * d));
    }

    private void normalize(File sourceFile) {
        RandomAccessFile inReader = null;
        RandomAccessFile outputWriter = null;

        // An even block size keeps every two-byte sample inside one block.
        int readBufferSize = 1024 * 32;
        byte[] inAudioData = new byte[readBufferSize];
        short maxAmp = 0;
        // Only the first block holds the header, so only it starts scanning at byte 44.
        boolean firstLoop = true;
        // First pass: find the peak amplitude, skipping the 44-byte WAV header
        try {
            inReader = new RandomAccessFile(sourceFile, "r");
            while (true) {
                try {
                    inReader.readFully(inAudioData);
                } catch (EOFException ignore) {
                    break;
                }
                // The loop stops at readBufferSize - 1, so the pair at i and i + 1 never runs past
                // the buffer.
                for (int i = firstLoop ? 44 : 0; i < readBufferSize - 1; i += 2) {
                    maxAmp = (short) Math.max(maxAmp, Math.abs(AudioSamples.getSample(inAudioData, i)));
                }
                firstLoop = false;
            }
        } catch (FileNotFoundException e) {
            logger.recordException(e);
            errorMessageRes = GENERIC_ERROR_MESSAGE;
        } catch (IOException e) {
            logger.recordException(e);
            errorMessageRes = GENERIC_ERROR_MESSAGE;
        } finally {
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (IOException e) {
                    logger.recordException(e);
                    errorMessageRes = GENERIC_ERROR_MESSAGE;
                }
            }
        }
        // Files whose peak is 1500 or lower are left as they are.
        if (maxAmp > 1500 && needsNormalize) {
            boolean copied = false;
            try {

                // The first reader was closed in the finally block above, so the file is opened
                // again for the second pass.
                inReader = new RandomAccessFile(sourceFile, "r");

                // Output goes to a temporary file, so forward.wav is only replaced after a
                // complete copy.
                outputWriter = new RandomAccessFile(new File(folder, "normalize.wav"), "rw");
                byte[] header = new byte[44];
                int r = 0;
                inReader.seek(0);
                // The header is copied unchanged; the data length does not change, so its size
                // fields still hold.
                inReader.read(header, 0, 44);
                outputWriter.write(header);
                // r starts at 0 so the loop is entered; read returns -1 at end of file.
                while (r >= 0) {
                    r = inReader.read(inAudioData);
                    if (r > -1) {
                        // The header was read on its own, so every block starts with samples.
                        // Stops one byte early so a trailing odd byte is never read as half a
                        // sample.
                        for (int i = 0; i < r - 1; i += 2) {
                            AudioSamples.setSample(inAudioData, i, applyLimiter(AudioSamples.getSample(inAudioData, i), maxAmp));
                        }
                        // Only the r bytes read are written, so the last short block is not
                        // padded.
                        outputWriter.write(inAudioData, 0, r);
                    }
                }
                // Reached only if every read and write succeeded; any exception skips it.
                copied = true;
            } catch (FileNotFoundException e) {
                logger.recordException(e);
                errorMessageRes = GENERIC_ERROR_MESSAGE;
            } catch (IOException e) {
                errorMessageRes = GENERIC_ERROR_MESSAGE;
                logger.recordException(e);
            } finally {
                try {
                    if (inReader != null) {
                        inReader.close();
                    }
                    if (outputWriter != null) {
                        outputWriter.close();
                    }
                } catch (IOException e) {
                    logger.recordException(e);
                    errorMessageRes = GENERIC_ERROR_MESSAGE;
                }
            }
            // forward.wav is deleted first so the rename can take its name. A copy that failed is
            // dropped and forward.wav kept.
            if (!copied) {
                new File(folder, "normalize.wav").delete();
            } else if (new File(folder, "normalize.wav").exists()) {
                final File forwardAudioFile = new File(folder, "forward.wav");
                if (forwardAudioFile.exists()) {
                    forwardAudioFile.delete();
                }
                new File(folder, "normalize.wav").renameTo(new File(folder, "forward.wav"));
            }
        }
    }

    /**
     * Returns true only if both files open, every block is copied and both close without error.
     */
    private boolean reverseAudio(File sourceFile, File destFile) {

        boolean reversed = false;
        RandomAccessFile in = null;
        RandomAccessFile out = null;
        try {
            in = new RandomAccessFile(sourceFile, "r");
            out = new RandomAccessFile(destFile, "rw");
            byte[] header = new byte[44];
            in.read(header);
            out.write(header);

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // The scan starts at the end of the file and steps back one block per pass.
            long currentPos = in.length();

            // Read blocks from the end towards the header and write their samples in reverse order
            while (currentPos > 44) {
                currentPos -= bufferSize;
                // The last block is cut short so the header is never read. Example with length
                // 1500: the first pass reads 476 to 1499. The next pass gives -548, so bufferSize
                // shrinks by 592 to 432 and 44 to 475 is read, 1456 bytes in total.
                if (currentPos < 44) {
                    bufferSize -= (44 - currentPos);
                    currentPos = 44;
                }
                in.seek(currentPos);
                in.read(buffer, 0, bufferSize);
                // A fresh buffer sized to bufferSize makes the shortened last block write only its
                // own bytes.
                byte[] outBuffer = new byte[bufferSize];
                for (int i = 0; i < bufferSize - 1; i+=2) {
                    // Sample i goes to bufferSize - i - 2. With 1024 bytes, offset 0 goes to 1022
                    // and 1022 goes to 0.
                    AudioSamples.setSample(outBuffer, bufferSize - i - 2, AudioSamples.getSample(buffer, i));
                }
                out.write(outBuffer);
            }
            in.close();
            out.close();
            reversed = true;
        } catch (FileNotFoundException e) {
            logger.recordException(e);
            errorMessageRes = GENERIC_ERROR_MESSAGE;
            Log.e("ProcessAudioTask", "File not found", e);
            // The finally block still closes both files before false is returned.
            return false;
        } catch (Exception e) {
            logger.recordException(e);
            errorMessageRes = GENERIC_ERROR_MESSAGE;
            Log.e("ProcessAudioTask", "Error reversing audio", e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.recordException(e);
                errorMessageRes = GENERIC_ERROR_MESSAGE;
                // This changes the result only when the try block finished normally.
                reversed = false;
            }
        }
        return reversed;
    }

    protected Boolean runProcessing(Void... params) {
        // Any state other than MEDIA_MOUNTED, read-only included, stops processing here.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            errorMessageRes = NO_EXTERNAL_STORAGE_MESSAGE;
            return false;
        }
        if (needsNormalize) {
            normalize(new File(folder, "forward.wav"));
        }
        // Made after normalize, which may have renamed a new file onto this path.
        File forwardAudioFile = new File(folder, "forward.wav");
        File reverseAudioFile = new File(folder, "reverse.wav");
        // Opening with "rw" does not truncate, so a longer old reverse.wav would keep stray
        // trailing bytes.
        if (reverseAudioFile.exists()) {
            reverseAudioFile.delete();
        }
        folder.mkdirs();

        return reverseAudio(forwardAudioFile, reverseAudioFile);
    }

    protected void deliverResult(Boolean result) {
        ProcessCallback callback = callbackRef.get();
        if (callback != null) {
            // If normalize failed but reversing succeeded, result is true and errorMessageRes is
            // still nonzero.
            callback.onProcessingFinished(result, errorMessageRes);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs off the main thread.
        return runProcessing(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask calls this on the main thread with the value doInBackground returned.
        deliverResult(result);
    }
}
