package de.teamfunk.android.reversetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ads.ReverseTalkPrefs;
import prompt.PermissionActivity;

/**
 * Drives the app as a user would: starts it, speaks into the microphone, taps, waits for the
 * background work, and reads the WAV files it leaves.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final TalkReverseActivity activity;
    private ByteBuffer microphone = ByteBuffer.allocate(0);

    AppDriver(String... grantedPermissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(grantedPermissions);
        // ReverseTalkPrefs caches in statics that outlive a test's preferences.
        ReverseTalkPrefs.setMaxTime(app, 20000);
        ReverseTalkPrefs.setNormalize(app, false);
        ReverseTalkPrefs.setShareAlsoForward(app, true);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                synchronized (AppDriver.this) {
                    int read = Math.min(size, microphone.remaining());
                    microphone.get(audioData, offset, read);
                    return read;
                }
            }
        });
        activity = Robolectric.buildActivity(TalkReverseActivity.class).setup().get();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    File file(String name) {
        return new File(app.getExternalFilesDirs(null)[0], name);
    }

    /** Taps record and waits until the recorder has taken all the samples from the microphone. */
    void record(short[] samples) {
        synchronized (this) {
            microphone = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            microphone.asShortBuffer().put(samples);
        }
        tap(R.id.recordToggle);
        waitFor(() -> {
            synchronized (this) {
                return !microphone.hasRemaining();
            }
        });
    }

    /** Taps stop and waits for the replay screen. */
    void stop() {
        tap(R.id.stopButton);
        waitFor(() -> visible(R.id.replayPanel));
    }

    void recordAndStop(short[] samples) {
        record(samples);
        stop();
    }

    /** Opens the permission prompt the last tap started. */
    PermissionActivity prompt() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** A saw wave starting at -peak, every sample a multiple of peak / 100. */
    static short[] signal(int length, int peak) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = (short) ((i % 200 - 100) * peak / 100);
        }
        return samples;
    }

    /** The samples of a WAV file, after checking its header's RIFF and data sizes. */
    static short[] samples(byte[] wav) {
        ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(wav.length - 8, data.getInt(4));
        assertEquals(wav.length - 44, data.getInt(40));
        short[] samples = new short[(wav.length - 44) / 2];
        data.position(44);
        data.asShortBuffer().get(samples);
        return samples;
    }

    static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
