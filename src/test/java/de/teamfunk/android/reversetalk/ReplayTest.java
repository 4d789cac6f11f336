/*
 * Checks the replay screen after a recording made in setup: playing each file with the progress
 * bar, sharing through the file provider, and saving both files to MediaStore under a default or
 * typed name. MediaPlayer is faked so that every source is logged and lasts 2000 ms, which lets
 * the tests advance the looper clock past the end.
 */
package de.teamfunk.android.reversetalk;

import static de.teamfunk.android.reversetalk.AppDriver.read;
import static de.teamfunk.android.reversetalk.AppDriver.samples;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.ReverseTalkPrefs;
import app.recorder.TalkReverseFragment;
import util.NameUtil;

/**
 * Play, share and save from the replay screen after a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    /**
     * The audio collection on the primary external volume, where saved entries are looked up.
     */
    private static final Uri AUDIO = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private final List<DataSource> played = new ArrayList<>();
    private AppDriver app;

    @Before
    public void recordSomething() {
        // Each source the player opens is logged and given a 2000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        app = new AppDriver(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        // 3000 samples with a peak of 8000, stopped so that the replay panel is showing when each
        // test starts.
        app.recordAndStop(AppDriver.signal(3000, 8000));
    }

    @Test
    public void playForwardAndReverseFollowProgressToTheEnd() {
        ProgressBar progress = app.view(R.id.progressBar);
        String[] files = {"forward.wav", "reverse.wav"};
        int[] buttons = {R.id.forwardButton, R.id.reverseButton};
        for (int i = 0; i < buttons.length; i++) {
            app.tap(buttons[i]);
            // The i-th opened source must be this button's file: forward first, then reverse.
            assertEquals(DataSource.toDataSource(app.file(files[i]).getAbsolutePath()), played.get(i));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // At 1000 ms into 2000, the bar has moved.
            assertTrue(progress.getProgress() > 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // After 2500 ms in all, past the 2000 ms end, the bar is back at 0.
            assertEquals(0, progress.getProgress());
        }
    }

    @Test
    public void shareStreamsReverseThenForwardOrReverseAlone() throws Exception {
        app.tap(R.id.shareButton);
        Intent[] chooser = new Intent[1];
        // The chooser starts after background work, so the started-activity queue is polled; the
        // array lets the lambda keep the intent it took.
        AppDriver.waitFor(() -> (chooser[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        Uri uri = sharedUri(chooser[0]);
        assertEquals("de.teamfunk.android.reversetalk.fileprovider", uri.getAuthority());
        short[] shared = samples(read(app.activity.getContentResolver().openInputStream(uri)));
        short[] forward = samples(read(app.file("forward.wav")));
        // The shared file is the reversed recording followed by the forward one. For n forward
        // samples, shared[i] equals forward[n-1-i] and shared[n+i] equals forward[i], giving 2n
        // samples.
        assertEquals(2 * forward.length, shared.length);
        for (int i = 0; i < forward.length; i++) {
            assertEquals(forward[forward.length - 1 - i], shared[i]);
            assertEquals(forward[i], shared[forward.length + i]);
        }

        ReverseTalkPrefs.setShareAlsoForward(app.app, false);
        app.tap(R.id.shareButton);
        // With share-forward off, the shared URI points at reverse.wav itself.
        assertTrue(sharedUri(shadowOf(app.activity).getNextStartedActivity()).getPath().endsWith("/reverse.wav"));
    }

    /**
     * Unwraps the chooser, checks that the send type is audio/wav and returns its stream URI.
     */
    private static Uri sharedUri(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/wav", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void saveStoresBothFilesUnderTheDefaultOrAnEditedName() throws Exception {
        // Keeps the default name, so the entries are recording_1_forward and recording_1_reverse,
        // holding the files' exact bytes.
        save(null);
        assertEquals(app.activity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(read(app.file("forward.wav")), stored("recording_1_forward"));
        assertArrayEquals(read(app.file("reverse.wav")), stored("recording_1_reverse"));

        save("party");
        assertArrayEquals(read(app.file("reverse.wav")), stored("party_reverse"));
        // After these saves, the default name offered has moved from 1 to 2.
        assertEquals("recording_2", NameUtil.defaultName(app.activity));

        // A recording that is gone fails the save and publishes nothing; a copy to a target that
        // cannot be made fails too.
        assertTrue(app.file("reverse.wav").delete());
        // reverse.wav was deleted, so this save fails with the failure toast and no lost_reverse
        // entry appears.
        save("lost");
        assertEquals(app.activity.getString(R.string.toast_saving_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("lost_reverse"));
        // A target inside a regular file cannot be created, so copyFile throws IOException.
        assertThrows(IOException.class, () -> TalkReverseFragment.copyFile(app.file("forward.wav"),
                new File(app.file("forward.wav"), "lost.wav")));
    }

    /** Taps save and confirms the dialog, after checking its default name, with the name given. */
    private void save(String name) {
        app.tap(R.id.saveButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.fileNameDialogInput);
        assertEquals(NameUtil.defaultName(app.activity), input.getText().toString());
        if (name != null) {
            input.setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so that the save's toast is visible to the caller.
        AppDriver.idle();
    }

    /**
     * Reads back the bytes stored for the first row with that display name, and fails if none
     * matches.
     */
    private byte[] stored(String displayName) throws Exception {
        try (Cursor cursor = query(displayName)) {
            assertTrue(displayName, cursor.moveToFirst());
            // Column 0 is _ID, the only projected column, appended to the collection URI.
            return read(app.activity.getContentResolver().openInputStream(ContentUris.withAppendedId(AUDIO, cursor.getLong(0))));
        }
    }

    private int count(String displayName) {
        try (Cursor cursor = query(displayName)) {
            // Counts the rows with that display name; zero means nothing was published.
            return cursor.getCount();
        }
    }

    /**
     * The display name is bound as an argument rather than spliced into the selection.
     */
    private Cursor query(String displayName) {
        return app.activity.getContentResolver().query(AUDIO, new String[] {MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[] {displayName}, null);
    }
}
