/*
 * Runs recordings end to end through AppDriver. It covers the record toggle's scale, the forward
 * and reversed WAV files, and the permission prompt in its refused, cancelled and granted paths.
 * It also covers loss of storage during processing, and normalization of loud, quiet and
 * unwritable cases. Files are checked by decoding their samples, which also checks the WAV header
 * sizes.
 */
package de.teamfunk.android.reversetalk;

import static de.teamfunk.android.reversetalk.AppDriver.read;
import static de.teamfunk.android.reversetalk.AppDriver.samples;
import static de.teamfunk.android.reversetalk.AppDriver.signal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ads.ReverseTalkPrefs;
import prompt.PermissionActivity;

/**
 * Record, stop and process, from a tap on the record toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Used both to grant the permission and to compare against what the prompt asked for.
     */
    private static final String[] RECORD = {Manifest.permission.RECORD_AUDIO};

    @Test
    public void recordingEndsOnReplayScreenWithForwardAndReverseFiles() throws Exception {
        AppDriver app = new AppDriver(RECORD);
        short[] spoken = signal(3000, 8000);
        app.record(spoken);
        View toggle = app.view(R.id.recordToggle);
        AppDriver.waitFor(() -> toggle.getScaleX() < 1f);
        // With a peak of 8000 the expected scale is 0.9 + 8000 × 8.333333e-06 ≈ 0.967, within
        // 0.001.
        assertEquals(0.9f + 8000 * 8.333333e-06f, toggle.getScaleX(), 0.001f);
        app.stop();

        // The forward file holds exactly the spoken samples; the reverse file holds them last to
        // first.
        assertArrayEquals(spoken, samples(read(app.file("forward.wav"))));
        short[] reversed = samples(read(app.file("reverse.wav")));
        for (int i = 0; i < spoken.length; i++) {
            assertEquals(spoken[spoken.length - 1 - i], reversed[i]);
        }
        assertTrue(app.visible(R.id.controlsPanel));
    }

    @Test
    public void permissionPromptRefusedUnchecksAndGrantedRecords() {
        AppDriver app = new AppDriver();
        ToggleButton toggle = app.view(R.id.recordToggle);

        app.tap(R.id.recordToggle);
        PermissionActivity refused = app.prompt();
        // First round: OK asks the system, which is then answered with a denial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertArrayEquals(RECORD, shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        // Request code 1 matches the prompt's own code. The denial unchecks the toggle, shows the
        // refusal toast and finishes the prompt.
        refused.onRequestPermissionsResult(1, RECORD, new int[] {PackageManager.PERMISSION_DENIED});
        AppDriver.idle();
        assertFalse(toggle.isChecked());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.activity.getString(R.string.toast_permission_denied)));
        assertTrue(refused.isFinishing());

        app.tap(R.id.recordToggle);
        app.prompt();
        // Second round: cancelling the explanation also leaves the toggle unchecked, without
        // asking the system.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppDriver.idle();
        assertFalse(toggle.isChecked());

        app.tap(R.id.recordToggle);
        PermissionActivity granted = app.prompt();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Granted in the shadow as well, so a later permission check agrees with the reported
        // result.
        shadowOf(app.app).grantPermissions(RECORD);
        granted.onRequestPermissionsResult(1, RECORD, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();
        // The stop button appearing shows that recording began.
        assertTrue(app.visible(R.id.stopButton));
        app.stop();
    }

    @Test
    public void processingWithoutStorageReturnsToStartWithItsMessage() {
        AppDriver app = new AppDriver(RECORD);
        app.record(signal(3000, 8000));
        // Storage goes away after recording but before stop, so only the processing step finds it
        // missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.tap(R.id.stopButton);

        // The toast comes after background work, so it is polled for.
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.activity.getString(2131755087), ShadowToast.getTextOfLatestToast());
        assertTrue(app.visible(R.id.recordToggle));
        assertFalse(app.visible(R.id.replayPanel));
    }

    @Test
    public void normalizeLiftsLoudRecordingsToFullScaleAndLeavesQuietOnes() throws Exception {
        AppDriver app = new AppDriver(RECORD);
        ReverseTalkPrefs.setNormalize(app.app, true);
        // Longer than the 32 KB block the peak scan reads.
        short[] loud = signal(20000, 3000);
        // 20000 samples take 40000 bytes, more than the 32768 bytes in one block.
        app.recordAndStop(loud);
        short[] normalized = samples(read(app.file("forward.wav")));
        // The first sample, -3000, is lifted to -32767.
        assertEquals(-32767, normalized[0]);
        // Every nonzero sample grows in size and none goes past 32767.
        for (int i = 0; i < loud.length; i++) {
            assertTrue(Math.abs(normalized[i]) <= 32767);
            assertTrue("sample " + i, loud[i] == 0 || Math.abs(normalized[i]) > Math.abs(loud[i]));
        }

        short[] quiet = signal(20000, 1500);
        app.recordAndStop(quiet);
        // A recording with a peak of 1500 comes back unchanged.
        assertArrayEquals(quiet, samples(read(app.file("forward.wav"))));

        // A normalized copy that cannot be written leaves the recording as it was.
        assertTrue(app.file("normalize.wav").mkdir());
        // A directory named normalize.wav blocks the normalized copy, so forward.wav keeps the raw
        // samples.
        app.recordAndStop(loud);
        assertArrayEquals(loud, samples(read(app.file("forward.wav"))));
    }
}
