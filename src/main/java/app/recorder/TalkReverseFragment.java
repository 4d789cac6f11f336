/*
 * Records speech into forward.wav in the app's first external files directory and turns the screen
 * into a small state machine around it. A toggle starts a WaveRecorder, a 100 ms ticker fills the
 * progress bar, and the recording ends on the stop button, a second tap of the toggle, a pause or
 * the configured maximum time. Stopping hands the directory to ProcessAudioTask, whose callback
 * either shows the replay controls or returns to the start layout. Playback, sharing and saving
 * then all read forward.wav and reverse.wav from the directory that getOutputDir returns.
 * onViewCreated must run before onPause and the tickers, because it creates the handlers they post
 * to.
 */
package app.recorder;

import permission.Permissions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.FontHelper;

import de.teamfunk.android.reversetalk.R;
import de.teamfunk.android.reversetalk.TalkReverseActivity;
import de.teamfunk.android.reversetalk.view.InfoActivity;

import core.UnitResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import wave.RecorderState;
import wave.WaveFormat;
import wave.WaveRecorder;

import ads.AdController;
import ads.ReverseTalkPrefs;

import app.audio.ProcessAudioTask;
import app.audio.ReverseAudioTask;

import common.ClickAdapter;
import common.Logger;
import common.Toaster;

import util.DeviceUtil;
import util.NameUtil;

import permission.PermissionCallback;

import prompt.PermissionDialog;

/**
 * Records speech and plays, shares and saves it forward and reversed.
 */
public class TalkReverseFragment extends Fragment {
    /**
     * Log tag for the debug messages written from the lifecycle methods and the permission
     * callbacks.
     */
    private final String tag = TalkReverseFragment.class.getSimpleName();

    /**
     * Created on the first recording and then reused, so the output path it was built with stays
     * fixed for every later recording of this fragment.
     */
    private WaveRecorder recorder;

    /**
     * At most one player exists at a time; releasePlayer frees it before a new one is built,
     * before recording, on pause and on destroy.
     */
    private MediaPlayer player;
    /**
     * Built in onViewCreated; it only clears playing, which lets the play ticker stop on its next
     * run.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Posts recordTicker every 100 ms while recording; onPause removes every pending post.
     */
    private Handler recordHandler;
    private Runnable recordTicker;
    /**
     * Static, so all instances of this fragment share one counter. It is set to 0 when a recording
     * starts and when it stops, and grows by 100 on each record tick.
     */
    private static int elapsedMillis;

    /**
     * Posts playTicker every 100 ms while playing is true.
     */
    private Handler playHandler;
    private Runnable playTicker;

    /**
     * Loaded when processing starts with fillAfter set, so the start and replay layouts must
     * cancel and reset it, or the toggle keeps its last spun frame.
     */
    private Animation spinAnimation;

    /**
     * Its checked state means a recording is wanted, and during recording its scale also serves as
     * the input level meter.
     */
    private ToggleButton recordToggle;
    private View stopButton;
    private View statusView;
    private LinearLayout replayPanel;
    private View saveButton;
    private View shareButton;
    private ImageView doneIcon;
    private Button menuButton;
    private TextView hintText;
    private View forwardButton;
    private View reverseButton;
    private ProgressBar progressBar;
    private View controlsPanel;
    /**
     * Both are fetched in onCreate; the log methods and the crash recording in the catch blocks
     * depend on that having run.
     */
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashLogger;

    /**
     * Screen phases; each show*Ui method ends by storing the phase that its layout matches.
     */
    private enum RecordState {
        INIT,
        START, // element visibility before record, not recording or processing
        RECORDING, // after start recording, not processing
        PROCESSING, // after stop recording -> converting, not recording
        REPLAYING // after playback available
    }

    /**
     * Written at the end of every show*Ui method; it starts at INIT until onViewCreated calls
     * showStartUi.
     */
    private RecordState state = RecordState.INIT;
    /**
     * Only the first recording layout fades the progress bar in from 200 px below; later ones just
     * slide it back from the -40 px offset that the replay layout left.
     */
    private boolean firstShow = true;
    /**
     * Play counts for the current recording, sent to analytics as the quantity. beginRecording
     * resets both to 0, and the play methods pre-increment, so the first play after a new
     * recording logs 1.
     */
    private int forwardCount = 0;
    private int reverseCount = 0;
    /**
     * Holds the latest ProcessAudioTask so that onDestroyView can cancel it; the share task is not
     * kept here.
     */
    private AsyncTask task;

    /**
     * Sends the recording round read from the preferences as the event quantity.
     */
    private void logStartRecording(int round) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rec");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "start recording");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, round);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Sends the running forward-play count for the current recording.
     */
    private void logPlayNormal(int count) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "play_nor");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "play normal");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Same shape as logPlayNormal, with a different item id and the reverse-play count.
     */
    private void logPlayReverse(int count) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "play_rev");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "play reverse");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The item name is the file name the user typed, not the name of a fixed file.
     */
    private void logSave(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "save");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logged under the share event with the wav file name that is actually being shared.
     */
    private void logShare(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "prepareShare");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Logged when the app itself is recommended, from the share hint or from the menu.
     */
    private void logRecommend() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "recommend");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "recommendation intent");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recommendation");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Logged after the info screen has been started from the menu.
     */
    private void logInfoOpened() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open info");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    /**
     * Gets the analytics and crash reporting instances before any view exists, so later clicks can
     * log right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(requireContext());
        crashLogger = FirebaseCrashlytics.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_talkreverse, container, false);
        menuButton = view.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new ClickAdapter(this::showMenu));
        recordToggle = view.findViewById(R.id.recordToggle);
        recordToggle.setSoundEffectsEnabled(false);
        recordToggle.setOnClickListener(new ClickAdapter(this::onRecordClicked));
        stopButton = view.findViewById(R.id.stopButton);
        stopButton.setSoundEffectsEnabled(false);
        stopButton.setOnClickListener(new ClickAdapter(this::onStopClicked));
        statusView = view.findViewById(R.id.statusView);
        replayPanel = view.findViewById(R.id.replayPanel);
        progressBar = view.findViewById(R.id.progressBar);
        forwardButton = view.findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(new ClickAdapter(this::onForwardClicked));
        reverseButton = view.findViewById(R.id.reverseButton);
        reverseButton.setOnClickListener(new ClickAdapter(this::onReverseClicked));
        controlsPanel = view.findViewById(R.id.controlsPanel);
        shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new ClickAdapter(this::onShareClicked));
        saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new ClickAdapter(this::onSaveClicked));
        doneIcon = view.findViewById(R.id.doneIcon);
        hintText = view.findViewById(R.id.hintText);
        FontHelper.apply(hintText, "regular", getActivity());
        statusView.setVisibility(View.GONE);

        // The share hint is looked up with a null check, so a layout without it still works.
        TextView sharingHint = view.findViewById(R.id.shareHint);
        if (sharingHint != null) {
            FontHelper.apply(sharingHint, "regular", getActivity());
            sharingHint.setOnClickListener(new ClickAdapter(this::onShareAppClicked));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recordToggle.isChecked()) {
            stopAndProcess();
        }
        recordHandler.removeCallbacksAndMessages(null);
        playHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(tag, "onViewCreated() creating handlers");

        recordHandler = new Handler();
        recordTicker = this::updateRecordProgress;
        playHandler = new Handler();
        playTicker = this::updateProgress;
        completionListener = this::onPlaybackComplete;

        showStartUi();
    }

    /**
     * Builds a recorder for the given path at 22050 Hz, mono, 16-bit PCM. Its level callback
     * drives the toggle scale, and its state callback sets recorderState, which the record ticker
     * checks before each step.
     */
    private WaveRecorder createRecorder(File file) {
        this.recorder = new WaveRecorder(file.getAbsolutePath());
        // Mono 16-bit means 2 bytes per sample, so one second is 22050 × 2 = 44100 bytes of sample
        // data.
        this.recorder.setFormat(new WaveFormat(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        this.recorder.setLevelEnabled(true);
        this.recorder.setStateListener(this::onRecorderState);
        this.recorder.setLevelListener(this::onLevel);
        return this.recorder;
    }

    /**
     * Setup UI for START.
     */
    private void showStartUi() {
        // With animations on, any running spin is stopped, and the toggle is put at 0.75 scale and
        // -20 px, then grown back to 1 and 0 over 300 ms. Without animations only the visibility
        // is set.
        if (DeviceUtil.isAnimationEnabled()) {
            if (this.spinAnimation != null && this.spinAnimation.hasStarted()) {
                this.spinAnimation.cancel();
                this.spinAnimation.reset();
                this.recordToggle.clearAnimation();
            }
            this.recordToggle.clearAnimation();
            this.recordToggle.setVisibility(View.VISIBLE);
            this.recordToggle.setTranslationY(-20);
            this.recordToggle.setScaleX(0.75f);
            this.recordToggle.setScaleY(0.75f);
            // withLayer draws the view on a hardware layer only for the length of the animation;
            // both branches otherwise set the same values.
            if (DeviceUtil.supportsHardwareLayer()) {
                this.recordToggle.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationY(0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                this.recordToggle.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationY(0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
            this.progressBar.setVisibility(View.INVISIBLE);
            this.stopButton.setVisibility(View.INVISIBLE);
            // The animated path uses GONE, which frees the layout space, while the plain path uses
            // INVISIBLE, which keeps it.
            this.replayPanel.setVisibility(View.GONE);
            this.controlsPanel.setVisibility(View.GONE);
        } else {
            this.recordToggle.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.stopButton.setVisibility(View.INVISIBLE);
            this.replayPanel.setVisibility(View.INVISIBLE);
            this.controlsPanel.setVisibility(View.INVISIBLE);
        }

        this.state = RecordState.START;
    }

    /**
     * Setup UI for RECORDING.
     */
    private void showRecordingUi() {
        // Shows the progress bar and slides the stop button in. The first time, the bar also fades
        // in; after a replay, the bar and toggle are moved back from the offsets and scale that
        // showReplayUi left.
        if (DeviceUtil.isAnimationEnabled()) {
            this.recordToggle.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            if (this.firstShow) {
                this.firstShow = false;
                this.progressBar.setAlpha(0);
                this.progressBar.setTranslationY(200);
                if (DeviceUtil.supportsHardwareLayer()) {
                    this.progressBar.animate()
                            .translationY(0)
                            .alpha(1)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    this.progressBar.animate()
                            .translationY(0)
                            .alpha(1)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }
            } else {
                // Only the translation is animated here, because the bar is already opaque from an
                // earlier show.
                if (DeviceUtil.supportsHardwareLayer()) {
                    this.progressBar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    this.progressBar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }
                // Undoes the 0.75 scale and -20 px offset that showReplayUi gave the toggle.
                if (DeviceUtil.supportsHardwareLayer()) {
                    this.recordToggle.animate()
                            .scaleX(1.f)
                            .scaleY(1.f)
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    this.recordToggle.animate()
                            .scaleX(1.f)
                            .scaleY(1.f)
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }
            }
            this.replayPanel.setVisibility(View.INVISIBLE);
            this.controlsPanel.setVisibility(View.INVISIBLE);
            this.stopButton.setVisibility(View.VISIBLE);
            // The stop button starts transparent 200 px below its place and slides up while fading
            // in over 300 ms.
            this.stopButton.setAlpha(0);
            this.stopButton.setTranslationY(200);
            if (DeviceUtil.supportsHardwareLayer()) {
                this.stopButton.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                this.stopButton.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
        } else {
            // Without animations the same views end up shown or hidden, with no offsets or fades.
            this.recordToggle.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.stopButton.setVisibility(View.VISIBLE);
            this.replayPanel.setVisibility(View.INVISIBLE);
            this.controlsPanel.setVisibility(View.INVISIBLE);
        }

        this.state = RecordState.RECORDING;
    }

    /**
     * Setup UI for REPLAYING.
     */
    private void showReplayUi() {
        // Unchecking first means the next tap on the toggle counts as a request to start a new
        // recording.
        this.recordToggle.setChecked(false);
        if (DeviceUtil.isAnimationEnabled()) {
            // Stops the processing spin, which fillAfter would otherwise keep at its final frame.
            if (this.spinAnimation != null && this.spinAnimation.hasStarted()) {
                this.spinAnimation.cancel();
                this.spinAnimation.reset();
                this.recordToggle.clearAnimation();
            }
            this.recordToggle.setVisibility(View.VISIBLE);
            if (DeviceUtil.supportsHardwareLayer()) {
                this.recordToggle.animate()
                        .scaleX(0.75f)
                        .scaleY(0.75f)
                        .translationY(-20)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                this.recordToggle.animate()
                        .scaleX(0.75f)
                        .scaleY(0.75f)
                        .translationY(-20)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
            // The bar stays visible and moves up 40 px so it can show playback progress above the
            // replay panel.
            this.progressBar.setVisibility(View.VISIBLE);
            if (DeviceUtil.supportsHardwareLayer()) {
                this.progressBar.animate()
                        .translationY(-40)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                this.progressBar.animate()
                        .translationY(-40)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
            this.stopButton.setVisibility(View.VISIBLE);
            if (DeviceUtil.supportsHardwareLayer()) {
                // translationYBy moves 200 px up from wherever the button is now; hideStopButton
                // sets it GONE once the fade ends. Without a hardware layer it is hidden at once,
                // with no animation.
                this.stopButton.animate()
                        .translationYBy(-200)
                        .alpha(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withEndAction(this::hideStopButton)
                        .withLayer()
                        .start();
            } else {
                this.stopButton.setVisibility(View.GONE);
            }
            // The done icon stays hidden until the controls panel has finished entering.
            this.doneIcon.setVisibility(View.INVISIBLE);
            this.replayPanel.setVisibility(View.VISIBLE);
            this.replayPanel.setAlpha(0);
            this.replayPanel.setTranslationY(200);
            if (DeviceUtil.supportsHardwareLayer()) {
                this.replayPanel.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                this.replayPanel.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }
            this.controlsPanel.setVisibility(View.VISIBLE);
            this.controlsPanel.setAlpha(0);
            this.controlsPanel.setTranslationY(200);
            if (DeviceUtil.supportsHardwareLayer()) {
                // The 300 ms start delay makes the controls follow the replay panel: the panel
                // moves from 0 to 300 ms, the controls from 300 to 600 ms, and then showDoneIcon
                // runs.
                this.controlsPanel.animate()
                        .setStartDelay(300)
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withEndAction(this::showDoneIcon)
                        .withLayer()
                        .start();
            } else {
                this.controlsPanel.animate()
                        .setStartDelay(300)
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
                // On this path the icon is shown at once instead of at the end of the animation.
                this.doneIcon.setVisibility(View.VISIBLE);
            }
        } else {
            this.recordToggle.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.stopButton.setVisibility(View.GONE);
            this.replayPanel.setVisibility(View.VISIBLE);
            this.controlsPanel.setVisibility(View.VISIBLE);
        }

        this.state = RecordState.REPLAYING;
    }

    /**
     * Callback of ProcessAudioTask; resId is the message to toast when processing fails.
     */
    private void onProcessed(boolean success, int resId) {
        if (success) {
            showReplayUi();
        } else {
            // Failed processing returns to START, unchecked for the next recording, and shows the
            // message given by resId.
            this.recordToggle.setChecked(false);
            showStartUi();
            Toaster.show(requireContext(), resId);
        }
    }

    /**
     * Returns early when the fragment is detached, because loading the spin animation needs a
     * context. The toggle is reset to scale 1, since the level meter may have left it at any size
     * between 0.9 and 1.15.
     */
    private void showProcessingUi() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        this.recordToggle.setVisibility(View.VISIBLE);
        this.recordToggle.setScaleX(1f);
        this.recordToggle.setScaleY(1f);
        this.spinAnimation = AnimationUtils.loadAnimation(
                context, R.anim.spin);
        this.spinAnimation.setFillAfter(true);
        this.recordToggle.startAnimation(this.spinAnimation);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.replayPanel.setVisibility(View.INVISIBLE);
        this.controlsPanel.setVisibility(View.INVISIBLE);
        this.state = RecordState.PROCESSING;
    }

    /**
     * The toggle has already flipped by the time the click arrives, so checked means the user
     * asked to start and unchecked means stop.
     */
    private void onRecordClicked(View view) {
        if (this.recordToggle.isChecked()) {
            checkRecordPermission();
        } else {
            stopAndProcess();
        }
    }

    /**
     * The stop button stops the recording and processes it just like a second tap on the toggle.
     */
    private void onStopClicked(View view) {
        stopAndProcess();
    }

    private void onForwardClicked(View view) {
        playForward();
    }

    private void onReverseClicked(View view) {
        playReverse();
    }

    private void onShareClicked(View view) {
        shareReverse();
    }

    private void onSaveClicked(View view) {
        showSaveDialog();
    }

    private void onShareAppClicked(View view) {
        shareApp();
    }

    private void showMenu(View view) {
        // The popup is anchored to the menu button, and its items are sent on to handleMenuId.
        PopupMenu popup = new PopupMenu(requireActivity(), this.menuButton);
        popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onMenuSelected);
        popup.show();
    }

    /**
     * Returns true so the click counts as handled for every item, including ids that handleMenuId
     * ignores.
     */
    private boolean onMenuSelected(MenuItem item) {
        handleMenuId(item.getItemId());
        return true;
    }

    /**
     * Progress is the position as a percent of the duration, so 1500 ms of 6000 ms gives 25. While
     * playing, the ticker reposts every 100 ms; after completion clears playing, one more run sets
     * the bar to 0 and posts nothing further.
     */
    private void updateProgress() {
        if (this.player != null) {
            final int progress = Math.round(this.player.getCurrentPosition() * 100f / this.player.getDuration());
            this.progressBar.setProgress(progress);
        }
        if (this.playing) {
            this.playHandler.postDelayed(this.playTicker, 100);
        } else {
            this.progressBar.setProgress(0);
        }
    }

    /**
     * Runs only while the recorder reports RECORDING; on any other state nothing is updated and no
     * next tick is posted. Each run adds 100 ms, so with a maximum of 10000 the 25th tick reaches
     * 2500 and shows 25 %. At or past the maximum, the recording is stopped and processed instead
     * of being rescheduled.
     */
    private void updateRecordProgress() {
        if (this.recorder != null && this.recorderState == RecorderState.RECORDING) {
            // Read again on every tick and compared with elapsedMillis, so it is in milliseconds;
            // a preference change during a recording applies to the next tick.
            int maxRecordTime = ReverseTalkPrefs.getMaxTime(getActivity());
            elapsedMillis += 100;
            this.progressBar.setProgress(Math.round(((float) elapsedMillis / maxRecordTime) * 100f));
            if (elapsedMillis >= maxRecordTime) {
                stopAndProcess();
            } else {
                this.recordHandler.postDelayed(this.recordTicker, 100);
            }
        }
    }

    /**
     * Set after a successful prepare and cleared by the completion listener; the play ticker uses
     * it to decide whether to repost.
     */
    private boolean playing = false;

    private void onPlaybackComplete(MediaPlayer mp) {
        this.playing = false;
    }

    /**
     * Frees any earlier player, then builds a new one on the output directory plus the given name,
     * prepares it synchronously, sets playing and starts the progress ticker. Any failure in these
     * steps shows a toast and records the exception; playing and the ticker are not touched then.
     */
    private void playFile(String name) {
        try {
            this.progressBar.setProgress(0);
            this.releasePlayer();
            this.player = new MediaPlayer();
            // Routes playback through the music stream, so the media volume controls it.
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setOnCompletionListener(this.completionListener);
            File sourcePath = getOutputDir(requireContext());
            String sourceFile = sourcePath.getAbsolutePath() + "/" + name;
            this.player.setDataSource(sourceFile);
            this.player.prepare();
            this.playing = true;
            this.playHandler.post(this.playTicker);
            this.player.setOnPreparedListener(TalkReverseFragment::startOnPrepared);
        } catch (Exception e) {
            Toaster.show(getActivity(), R.string.toast_playing_failed);
            crashLogger.recordException(e);
        }
    }

    /**
     * The bar is set back to 0° for forward playback; playReverse turns it to 180° so that it
     * fills from the other side.
     */
    private void playForward() {
        this.logPlayNormal(++this.forwardCount);
        if (DeviceUtil.isAnimationEnabled()) {
            this.progressBar.setRotation(0f);
        }
        this.playFile("forward.wav");
    }

    /**
     * Same flow as playForward, with its own counter and the reversed file.
     */
    private void playReverse() {
        this.logPlayReverse(++this.reverseCount);
        if (DeviceUtil.isAnimationEnabled()) {
            this.progressBar.setRotation(180f);
        }
        this.playFile("reverse.wav");
    }

    /**
     * When the preference asks for the forward audio as well, ReverseAudioTask runs on the output
     * directory and shareFile chooses the file; otherwise reverse.wav is shared directly.
     */
    private void shareReverse() {
        if (ReverseTalkPrefs.getShareAlsoForward(getActivity())) {
            new ReverseAudioTask(this::shareFile, getOutputDir(requireContext())).execute();
        } else {
            this.shareWav("reverse.wav");
        }
    }

    /**
     * If building the combined file fails, reverse.wav is shared instead, so the user still gets a
     * share sheet.
     */
    private void shareFile(boolean success, int resultId) {
        if (success) {
            shareWav("reverseforward.wav");
        } else {
            shareWav("reverse.wav");
        }
    }

    /**
     * Shares a plain-text recommendation through a chooser; no file is attached.
     */
    private void shareApp() {
        logRecommend();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message));
        startActivity(Intent.createChooser(share, getString(R.string.string_share_title)));
    }

    /**
     * Ids that match no branch are ignored. The rate item needs the host activity to be a
     * TalkReverseActivity, or the cast throws.
     */
    private void handleMenuId(int id) {
        if (id == R.id.info) {
            startActivity(new Intent(getActivity(), InfoActivity.class));
            logInfoOpened();
        } else if (id == R.id.share) {
            shareApp();
        } else if (id == R.id.rate) {
            ((TalkReverseActivity) requireActivity()).rateApp();
        }
    }

    /**
     * Starts the player once it is prepared and then removes itself, so a later prepare on the
     * same player does not start it again.
     */
    private static void startOnPrepared(MediaPlayer mp) {
        mp.start();
        mp.setOnPreparedListener(null);
    }

    /**
     * Mirror of the recorder's last reported state; it starts at STOP and gates
     * updateRecordProgress.
     */
    private RecorderState recorderState = RecorderState.STOP;

    /**
     * Stores the new state before logging it; the null return is the value the listener type
     * expects.
     */
    private UnitResult onRecorderState(RecorderState state) {
        Log.d("WaveRecorder", "WaveRecorder state: " + state);
        this.recorderState = state;
        if (state == RecorderState.RECORDING) {
            Log.d("WaveRecorder", "WaveRecorder RECORDING");
        } else if (state == RecorderState.PAUSE) {
            Log.d("WaveRecorder", "WaveRecorder PAUSE");
        } else if (state == RecorderState.STOP) {
            Log.d("WaveRecorder", "WaveRecorder STOP");
        }
        return null;
    }

    /**
     * End action of the stop button's fade-out in showReplayUi.
     */
    private void hideStopButton() {
        this.stopButton.setVisibility(View.GONE);
    }

    /**
     * End action of the controls panel's entry in showReplayUi.
     */
    private void showDoneIcon() {
        this.doneIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Passes each level reported by the recorder on to the meter; the null return is the value the
     * listener type expects.
     */
    private UnitResult onLevel(Integer lvl) {
        updateMeter(lvl);
        return null;
    }

    /**
     * Clamps the level to 0–30000 before scaling. A level of 12000 gives 0.9 + 12000 ×
     * 8.333333e-06 = 1.0, the toggle's normal size, and anything above 30000 is held at 1.15.
     */
    private void updateMeter(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 30000) {
            level = 30000;
        }
        // scales the record button from 0.9 up to 1.15 with the input level
        final float scale = 0.9f + level * 8.333333e-06f;
        recordToggle.setScaleX(scale);
        recordToggle.setScaleY(scale);
    }

    /**
     * Stops only a player that is still playing, then releases it and clears the field, so the
     * null checks in the other methods see that there is no player.
     */
    private void releasePlayer() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Releases the player so playback and recording never overlap. A recorder is only created when
     * none exists, so outFile matters only on the first call. The counter and bar are reset, and
     * the first tick is posted 100 ms later.
     */
    private void startRecordingFile(File outFile) {
        Logger.log("***REC***");
        if (DeviceUtil.isAnimationEnabled()) {
            this.progressBar.setRotation(0f);
        }
        releasePlayer();
        if (this.recorder == null) {
            this.recorder = createRecorder(outFile);
        }
        this.recorder.start();

        elapsedMillis = 0;
        this.progressBar.setProgress(0);
        this.recordHandler.postDelayed(this.recordTicker, 100);
        showRecordingUi();
    }

    /**
     * Resets the counter and bar first. If stop throws, including when no recorder has been
     * created yet and the call fails on null, the exception is recorded and the start layout is
     * shown without processing. A detached fragment stops recording but starts no processing.
     */
    private void stopAndProcess() {
        elapsedMillis = 0;
        progressBar.setProgress(0);
        try {
            recorder.stop();
        } catch (Exception e) {
            crashLogger.recordException(e);
            showStartUi();
            return;
        }
        Context context = getContext();
        if (context == null) {
            return; // no context
        }
        showProcessingUi();
        // Processing gets the output directory and the normalize preference; the task is stored so
        // that onDestroyView can cancel it.
        task = new ProcessAudioTask(this::onProcessed,
                getOutputDir(requireContext()), ReverseTalkPrefs.getNormalize(requireContext()))
                .execute();
    }

    /**
     * The first entry of getExternalFilesDirs is the primary storage volume; an empty array gives
     * null.
     */
    private static File getOutputDir(Context context) {
        final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length > 0) {
            return dirs[0];
        }
        return null;
    }

    /**
     * A null extension gives null; otherwise the platform's extension table decides, and it also
     * returns null for an unknown extension.
     */
    private static String mimeTypeOf(String ext) {
        String mimeType = null;
        if (ext != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }

    /**
     * On grant, recording starts exactly as on the fast path. On denial, the toggle is unchecked
     * so it does not look like recording, and a long toast lists the denied permissions.
     */
    private final PermissionCallback recordPermission = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            Log.d(tag, "startRecording from onPermissionGranted");
            beginRecording();
        }

        @Override
        public void onPermissionDenied(List<String> permissions) {
            recordToggle.setChecked(false);
            Toast.makeText(requireContext(), getString(R.string.toast_permission_denied)
                    + "\n" + permissions.toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On grant, showSaveDialog runs again; it re-checks the permissions and then opens the dialog.
     */
    private final PermissionCallback savePermission = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            Log.d(tag, "save from onPermissionGranted");
            showSaveDialog();
        }

        @Override
        public void onPermissionDenied(List<String> permissions) {
            Toast.makeText(requireContext(), getString(R.string.toast_permission_denied)
                    + "\n" + permissions.toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The custom title and message replace the builder's defaults only when both strings are
     * non-empty; the explanation, label and title resources are always set.
     */
    private void requestPermissions(List<String> permissions, PermissionCallback callback) {
        String title = getString(R.string.permission_request_title);
        String message = getString(R.string.permission_request_message);
        PermissionDialog.Builder builder = PermissionDialog.builder()
                .setCallback(callback)
                .setExplanation(getString(R.string.permission_explanation))
                .setLabelRes(R.string.permission_label)
                .setTitleRes(R.string.permission_title);
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
            builder.setTitle(title).setMessage(message);
        }
        builder.setPermissions(permissions.toArray(new String[0]));
        builder.show();
    }

    /**
     * Starts at once if the microphone permission is already held; otherwise the dialog is shown
     * and recordPermission continues the flow.
     */
    private void checkRecordPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (Permissions.isGranted(permissions.toArray(new String[0]))) {
            Log.d(tag, "startRecording from isGranted");
            beginRecording();
            return;
        }
        requestPermissions(permissions, this.recordPermission);
    }

    /**
     * Hides the hint and shows the status view, then counts a round and may hand this tap to a
     * rating prompt or an interstitial instead of recording. Only when the toggle is still checked
     * and external storage is mounted or shared does it reset the play counts and record into
     * forward.wav.
     */
    private void beginRecording() {
        hintText.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        // With rounds at 1 and a rating prompt ready, this tap only raises rounds to 2 and
        // unchecks the toggle; the next tap gets past this check.
        if (ReverseTalkPrefs.getRounds(requireContext()) == 1) {
            if (((TalkReverseActivity) requireActivity()).isRatingReady()) {
                this.recordToggle.setChecked(false);
                ReverseTalkPrefs.incrementRounds(requireContext());
                return;
            }
        }
        ReverseTalkPrefs.incrementRounds(requireContext());
        // When an interstitial is actually shown, the toggle is unchecked and nothing is recorded;
        // the round has already been counted.
        if (this.recordToggle.isChecked()) {
            AdController controller = (AdController) requireActivity();
            if (controller.isReady()) {
                Logger.debug(this, "check shouldShowInterstitial");
                if (ReverseTalkPrefs.shouldShowAd(requireActivity())) {
                    if (controller.showInterstitial()) {
                        this.recordToggle.setChecked(false);
                        return;
                    }
                }
            }
        }
        if (this.recordToggle.isChecked()) {
            String state = Environment.getExternalStorageState();
            // Both the mounted and the shared states count as usable; any other state, or null,
            // gives the failure toast.
            if (state != null && (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_SHARED))) {
                try {
                    final File workDir = getOutputDir(requireContext());
                    final File wavFile = new File(workDir, "forward.wav");
                    // The round is logged after the increment above, so the first recording that
                    // gets here after the rating check logs at least 2.
                    this.logStartRecording(ReverseTalkPrefs.getRounds(requireContext()));
                    this.forwardCount = 0;
                    this.reverseCount = 0;
                    startRecordingFile(wavFile);
                } catch (Exception e) {
                    Toaster.show(getActivity(), R.string.toast_recording_failed);
                    crashLogger.recordException(e);
                }
            } else {
                Toaster.show(getActivity(), R.string.toast_recording_failed);
            }
        } else {
            stopAndProcess();
        }
    }

    /**
     * Returns silently when the file does not exist, so nothing is logged and no chooser opens.
     * The file is exposed through a FileProvider content URI with a read grant, so the receiving
     * app can open it.
     */
    private void shareWav(String fileName) {
        File workDir = getOutputDir(requireContext());
        final File source = new File(workDir, fileName);
        if (!source.exists()) {
            return;
        }
        logShare(fileName);

        // This authority has to match a FileProvider entry in the manifest, or getUriForFile
        // throws.
        Uri sourceUri = FileProvider.getUriForFile(requireContext(), "de.teamfunk.android.reversetalk" +
                ".fileprovider", source);
        Intent shareIntent = new Intent();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_share_audio_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.label_share_audio_text));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/wav");
        shareIntent.putExtra(Intent.EXTRA_STREAM, sourceUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share_chooser)));
    }

    /**
     * The permission list depends on the API level: below Q, read and write storage are added;
     * from Tiramisu, READ_MEDIA_AUDIO is added; in between, only RECORD_AUDIO is checked. If
     * anything is missing, the request goes out and savePermission reopens this method once it is
     * granted.
     */
    private void showSaveDialog() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // add legacy permissions
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        }
        if (!Permissions.isGranted(permissions.toArray(new String[0]))) {
            // request missing permission(s)
            requestPermissions(permissions, this.savePermission);
        } else {
            // permission(s) granted
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.save_dialog, null);
            AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            saveDialogBuilder.setView(dialogView);

            TextView fileNameDialogLabel = dialogView.findViewById(R.id.fileNameDialogLabel);
            fileNameDialogLabel.setText(getText(R.string.input_file_name_label));

            EditText fileNameDialogInput = dialogView.findViewById(R.id.fileNameDialogInput);
            // prefill the default file name
            String defaultName = NameUtil.defaultName(requireActivity());
            fileNameDialogInput.setText(defaultName);
            // Places the cursor after the prefilled name so the user can extend it or delete it.
            fileNameDialogInput.setSelection(fileNameDialogInput.getText().length());

            // Not cancelable, so only the two buttons close the dialog.
            saveDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.save_confirm_label),
                            (dialog, id) -> onSaveNameConfirmed(fileNameDialogInput, defaultName, dialog, id))
                    .setNegativeButton(getString(R.string.save_cancel_label), (dialog, id) -> cancelDialog(dialog, id));

            AlertDialog saveDialog = saveDialogBuilder.create();
            saveDialog.show();
        }
    }

    /**
     * The typed text is used as it is; an empty name gives files named _forward.wav and
     * _reverse.wav. NameUtil is asked to refresh its names only when the default name was kept and
     * the save succeeded.
     */
    private void onSaveNameConfirmed(EditText fileNameDialogInput, String defaultName, DialogInterface dialog, int id) {
        String name = fileNameDialogInput.getText().toString();
        boolean saved;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage in Q >= 29
            saved = saveScoped(name);
        } else {
            saved = saveLegacy(name);
        }
        if (saved) {
            this.logSave(name);
        }
        if (name.equals(defaultName)) {
            if (saved) {
                NameUtil.refreshNames(requireActivity());
            }
        }
    }

    /**
     * Negative button handler; it only cancels the dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Copies forward.wav and reverse.wav into a fixed folder under Music on external storage,
     * named after the user's input, shows one toast for the overall result, and asks the media
     * scanner to index each output file that exists.
     */
    private boolean saveLegacy(String name) {
        String musicFile;

        boolean success = true;
        musicFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Music/ReverseTalk/";

        File musicpath = new File(musicFile);

        // A failure while creating the folder is recorded, and the copies are still attempted.
        try {
            if (!musicpath.exists() || !musicpath.isDirectory()) {
                musicpath.mkdirs();
            }
        } catch (Exception e) {
            crashLogger.recordException(e);
            success = false;
        }

        File forwardInFile = getOutputDir(requireContext());
        File forwardInPath = new File(forwardInFile, "forward.wav");
        musicFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Music/ReverseTalk/" + name + "_forward.wav";


        File forwardOutPath = new File(musicFile);

        // Both copies are attempted even if an earlier step failed. success only records that
        // something went wrong.
        try {
            // A missing source file is a failure, but it does not stop the reverse copy below.
            if (forwardInPath.exists()) {
                copyFile(forwardInPath, forwardOutPath);
            } else {
                success = false;
            }
        } catch (IOException e) {
            crashLogger.recordException(e);
            success = false;
        }


        File reverseInFile = getOutputDir(requireContext());
        File reverseInPath = new File(reverseInFile, "reverse.wav");
        musicFile = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Music/ReverseTalk/" + name + "_reverse.wav";


        File reverseOutPath = new File(musicFile);

        try {
            if (reverseInPath.exists()) {
                copyFile(reverseInPath, reverseOutPath);
            } else {
                success = false;
            }
        } catch (IOException e) {
            crashLogger.recordException(e);
            success = false;
        }
        if (success) {
            Toaster.show(getActivity(), R.string.toast_saved);
        } else {
            Toaster.show(getActivity(), R.string.toast_saving_failed);
        }

        // Scanning is requested for each output file that exists, even when success is false, so a
        // partly saved pair still shows up in media apps.
        if (forwardOutPath.exists()) {
            final Intent forwardMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            final Uri forwardContentUri = Uri.fromFile(forwardOutPath);
            forwardMediaScanIntent.setData(forwardContentUri);
            requireActivity().sendBroadcast(forwardMediaScanIntent);
        }

        if (reverseOutPath.exists()) {
            final Intent reverseMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            final Uri reverseContentUri = Uri.fromFile(reverseOutPath);
            reverseMediaScanIntent.setData(reverseContentUri);
            requireActivity().sendBroadcast(reverseMediaScanIntent);
        }
        return success;
    }

    /**
     * && short-circuits, so if the forward insert fails the reverse one is never tried; one toast
     * reports the result.
     */
    private boolean saveScoped(String name) {
        boolean saved;
        saved = insertAudio(name, "forward")
                && insertAudio(name, "reverse");
        if (saved) {
            Toaster.show(getActivity(), R.string.toast_saved);
        } else {
            Toaster.show(getActivity(), R.string.toast_saving_failed);
        }
        return saved;
    }

    /**
     * Inserts a media row, copies the local wav into it and publishes it. For name "memo" and
     * fileName "reverse", it reads reverse.wav and creates memo_reverse with the title
     * memo_reverse.wav under Music and the app's output folder.
     */
    private boolean insertAudio(String name, String fileName) {
        ContentResolver contentResolver = requireContext().getContentResolver();
        Uri collection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // primary external volume from API 29
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // Relative path under the shared Music directory; only the Q and later branch below uses
        // it.
        File rootPath = new File(Environment.DIRECTORY_MUSIC, requireContext().getString(R.string.app_outdir));

        long now = System.currentTimeMillis();
        String fileLabel = name + "_" + fileName;
        String mimeType = mimeTypeOf("wav");
        String fullName = fileLabel + ".wav";
        ContentValues meta = new ContentValues();
        meta.put(MediaStore.Audio.Media.DISPLAY_NAME, fileLabel);
        meta.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        meta.put(MediaStore.Audio.Media.DATE_ADDED, now);
        meta.put(MediaStore.Audio.Media.DATE_MODIFIED, now);
        meta.put(MediaStore.Audio.Media.TITLE, fullName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage >= 29
            meta.put(MediaStore.Audio.Media.RELATIVE_PATH, rootPath.toString());
            // IS_PENDING = 1 keeps the new item hidden from other apps until the second update
            // sets it back to 0.
            meta.put(MediaStore.Audio.Media.IS_PENDING, 1);
        }
        Uri uri = contentResolver.insert(collection, meta);
        try (OutputStream out = contentResolver.openOutputStream(uri)) {
            final File fileDir = getOutputDir(requireContext());
            final File file = new File(fileDir, fileName + ".wav");
            // After a good copy, the same values are written again, so the item is still pending
            // at this point.
            if (copyToStream(file, out)) {
                contentResolver.update(uri, meta, null, null);
            } else {
                // A failed copy is removed instead of published.
                contentResolver.delete(uri, null, null);
                return false;
            }
        } catch (IOException e) {
            crashLogger.recordException(e);
            // An IOException from opening or closing the stream is recorded and reported as a
            // failed save.
            return false;
        }
        // release pending flag
        meta.clear();
        // Below Q no pending flag was set, so nothing is put here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            meta.put(MediaStore.Audio.Media.IS_PENDING, 0);
        }
        contentResolver.update(uri, meta, null, null);
        return true;
    }

    /**
     * Creates any missing parent folders and the target file, then moves the whole source in a
     * single transferFrom call starting at position 0. Any exception is logged and rethrown
     * wrapped in an IOException, and both channels are closed in finally.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            if (!dst.getParentFile().exists())
                dst.getParentFile().mkdirs();

            if (!dst.exists()) {
                dst.createNewFile();
            }

            inChannel = new FileInputStream(src).getChannel();
            // Opening a FileOutputStream truncates an existing target, so a file saved earlier
            // under the same name is overwritten.
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Exception e) {
            Log.e("copyFile", "Error copying file", e);
            throw new IOException(e);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at the end of the file. It returns false only
     * when opening, reading or writing throws. out is always closed, even on failure, so the
     * caller must not write to it afterwards; errors while closing are only logged.
     */
    private static boolean copyToStream(File source, OutputStream out) {
        try {
            final InputStream inputStream = new FileInputStream(source);
            try {
                int len;
                byte[] buffer = new byte[1024];
                while ((len = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Log.e("TalkReverseFragment", "close in stream:", ex);
                }
            }
        } catch (Exception e) {
            Log.e("TalkReverseFragment", "read stream:", e);
            return false;
        } finally {
            try {
                out.close();
            } catch (Exception ex) {
                Log.e("TalkReverseFragment", "close out stream:", ex);
            }
        }
        return true;
    }
}
