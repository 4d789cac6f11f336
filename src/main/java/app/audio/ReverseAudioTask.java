/*
 * Builds reverseforward.wav from forward.wav in the given directory on a background thread. It
 * keeps a copy of the 44-byte header with updated sizes, writes the 16-bit samples in reverse,
 * then appends the original samples. doInBackground delegates to reverseForwardAudio, which sets
 * errorResId and returns false on failure. onPostExecute then passes the result and that id to the
 * callback on the main thread. The callback is held weakly so the task does not keep it alive; if
 * it has been collected, the result is dropped.
 */
package app.audio;

import android.os.AsyncTask;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.teamfunk.android.reversetalk.R;

import util.AudioSamples;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * AsyncTask that will reverse the audio.
 * This task will generate a new audio file with the sample's reversed compared to the recording audio file.
 */
public class ReverseAudioTask extends AsyncTask<Void, Integer, Boolean> {
	private final WeakReference<ProcessCallback> callbackRef;
	/**
	 * String resource id of the failure message; it stays 0 after a successful run.
	 */
	private int errorResId;
	private final File directory;
	private FirebaseCrashlytics crashlytics;

	public ReverseAudioTask(ProcessCallback callback, File directory) {
		callbackRef = new WeakReference<>(callback);
		this.directory = directory;
		crashlytics = FirebaseCrashlytics.getInstance();
	}

	protected Boolean reverseForwardAudio(Void... voids) {
		try {
			String state = Environment.getExternalStorageState();

			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				errorResId = R.string.toast_no_external_storage;
				return false;
			}
			// Read recording file to byte array
			File forwardAudio = new File(directory, "forward.wav");

			InputStream fileIn = null;
			BufferedInputStream in = null;
			DataInputStream dis = null;
			byte[] audioBytes;
			int length;
			byte[] result;
			try
			{
				fileIn = new FileInputStream(forwardAudio);
				in = new BufferedInputStream(fileIn);
				dis = new DataInputStream(in);

				// Takes the number of bytes available on the stream as the file length and reads
				// that many into a single buffer.
				length = dis.available();
				audioBytes = new byte[length];
				dis.read(audioBytes);
			}
			catch (Exception e) {
				crashlytics.recordException(e);
				errorResId = R.string.toast_processing_failed;
				return false;
			}
			finally {
				if (fileIn != null) {
					fileIn.close();
				}
				if (in != null) {
					in.close();
				}
				if (dis != null) {
					dis.close();
				}
			}

			// Reverse and write to new byte
			result = new byte[2 * length - 44];
			// Copy the first 44 bytes for the wav header.
			for (int i = 0; i < 44; i++) {
				result[i] = audioBytes[i];
			}

			// Update the RIFF and data chunk sizes in the header (little endian):
			int dataSize = (length - 44) * 2;
			// Integer.reverseBytes followed by the big-endian ByteBuffer yields the little-endian
			// byte order WAV uses. The RIFF size adds the 36 header bytes after the RIFF size
			// field. Example: 1000 input data bytes give dataSize 2000 and a RIFF size of 2036.
			int reverseDataSize = Integer.reverseBytes(dataSize);
			int reverseRiffSize = Integer.reverseBytes(dataSize + 36);
			byte[] dataChunkSizeArray = ByteBuffer.allocate(4).putInt(reverseDataSize).array();
			byte[] riffChunkSizeArray =  ByteBuffer.allocate(4).putInt(reverseRiffSize).array();

			result[4] = riffChunkSizeArray[0];
			result[5] = riffChunkSizeArray[1];
			result[6] = riffChunkSizeArray[2];
			result[7] = riffChunkSizeArray[3];

			result[40] = dataChunkSizeArray[0];
			result[41] = dataChunkSizeArray[1];
			result[42] = dataChunkSizeArray[2];
			result[43] = dataChunkSizeArray[3];

			// Write the 16-bit samples after the header in reverse order, then append them in forward order
			for (int i = 44; i < length - 1; i += 2) {
				// Example: for a 1044-byte input the result is 2044 bytes. The sample at 44 goes
				// to 1042 and the sample at 1042 goes to 44, so the reversed half fills indexes 44
				// to 1043.
				AudioSamples.setSample(result, length - i + 42, AudioSamples.getSample(audioBytes, i));
			}
			for (int i = 44; i < length; i++) {
				// The forward copy starts at index length, directly after the reversed half.
				result[length + i - 44] = audioBytes[i];
			}

			File reverseForwardAudio = new File(directory, "reverseforward.wav");
			if (reverseForwardAudio.exists()) {
				// Any earlier output is removed before a fresh file is written.
				reverseForwardAudio.delete();
			}

			// Write result bytes to reverseforward.wav
			directory.mkdirs();

			try (OutputStream os = new FileOutputStream(reverseForwardAudio)) {
				OutputStream bos = new BufferedOutputStream(os);
				DataOutputStream dos = new DataOutputStream(bos);

				dos.write(result);
				dos.flush();
				dos.close();
				bos.close();
				os.close();
			} catch (Exception e) {
				crashlytics.recordException(e);
				errorResId = R.string.toast_processing_failed;
				return false;
			}

			return true;
		} catch (Exception e) {
			crashlytics.recordException(e);
			errorResId = R.string.toast_processing_failed;
		}

		return false;
	}

	protected void deliverResult(Boolean result) {
		ProcessCallback callback = callbackRef.get();
		if (callback != null) {
			callback.onProcessingFinished(result, errorResId);
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		return reverseForwardAudio(voids);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
}
