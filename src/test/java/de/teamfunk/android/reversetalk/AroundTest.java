/*
 * Drives the app through AppDriver to check what surrounds recording. It covers the three overflow
 * menu entries and the share hint, the settings screen and its effect on the next recording, and
 * the rating dialog and interstitial that take the place of a record tap. It also checks the round
 * counts at which ads are due. Each test builds its own driver, so the three settings start from
 * the driver's values.
 */
package de.teamfunk.android.reversetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ads.ReverseTalkPrefs;
import de.teamfunk.android.reversetalk.view.InfoActivity;

/**
 * The menu, the settings, the rating prompt and the interstitial around a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class AroundTest {
    /**
     * Must equal the market URI the activity builds from its package name.
     */
    private static final String STORE_PAGE = "market://details?id=de.teamfunk.android.reversetalk";

    @Test
    public void menuOpensInfoSharesAndRatesAndHintShares() {
        AppDriver app = new AppDriver();
        // Positions 0, 1 and 2 open, in that order, the info screen, a text share chooser and the
        // store page.
        assertEquals(InfoActivity.class.getName(), menuItem(app, 0).getComponent().getClassName());
        assertEquals("text/plain", sharedText(menuItem(app, 1)).getType());
        Intent rate = menuItem(app, 2);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE_PAGE, rate.getDataString());
        app.tap(R.id.shareHint);
        // The share hint starts a chooser whose wrapped intent carries the share-app text.
        assertEquals(app.activity.getString(R.string.share_app_message),
                sharedText(shadowOf(app.activity).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Opens the menu popup, clicks the item at position, and returns the intent that click
     * started. getNextStartedActivity removes it from the queue, so each call sees only its own
     * intent.
     */
    private static Intent menuItem(AppDriver app, int position) {
        app.tap(R.id.menuButton);
        ListView items = findList(shadowOf(app.app).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        AppDriver.idle();
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /**
     * A depth-first search that returns the first ListView found. Every other view it visits must
     * be a ViewGroup, or the cast throws.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = findList(group.getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Checks that the intent is a chooser, then returns the intent it wraps.
     */
    private static Intent sharedText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void settingsChangePrefsAndTheNextRecording() throws Exception {
        AppDriver app = new AppDriver(Manifest.permission.RECORD_AUDIO);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        CheckBox normalize = info.findViewById(R.id.normalizeCheck);
        CheckBox shareForward = info.findViewById(R.id.shareForwardCheck);
        SeekBar maxTime = info.findViewById(R.id.maxTimeBar);
        assertFalse(normalize.isChecked());
        assertTrue(shareForward.isChecked());
        // AppDriver stored 20000 ms, so the bar shows 20 seconds.
        assertEquals(20, maxTime.getProgress());

        normalize.performClick();
        shareForward.performClick();
        // The bar's listener writes progress 1 as 1000 ms, with no user touch needed.
        maxTime.setProgress(1);
        assertTrue(ReverseTalkPrefs.getNormalize(info));
        assertFalse(ReverseTalkPrefs.getShareAlsoForward(info));
        assertEquals(1000, ReverseTalkPrefs.getMaxTime(info));

        // Recorded without a tap on stop: one second in, the recording stops and is normalized.
        app.record(AppDriver.signal(20000, 3000));
        // Advances main-looper time by the one-second limit so that the stop can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppDriver.waitFor(() -> app.visible(R.id.replayPanel));
        // The saw wave starts at -3000; normalizing to full scale turns that into -32767.
        assertEquals(-32767, AppDriver.samples(AppDriver.read(app.file("forward.wav")))[0]);
    }

    @Test
    public void ratingPromptTakesTheTapOnTheSecondRound() {
        AppDriver app = new AppDriver(Manifest.permission.RECORD_AUDIO);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        // Registers an activity for the exact store intent, so resolveActivity finds one and the
        // rating dialog can show.
        shadowOf(app.app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), store);
        setRounds(app.app, 1);

        // The tap is taken by the rating dialog instead of starting a recording.
        app.tap(R.id.recordToggle);
        assertEquals(app.activity.getString(R.string.rating_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotRecording(app);
    }

    @Test
    public void interstitialTakesTheTapOnAnAdRound() {
        AppDriver app = new AppDriver(Manifest.permission.RECORD_AUDIO);
        setRounds(app.app, 3);

        app.tap(R.id.recordToggle);
        // Under test, the interstitial appears as an alert dialog whose message is Ad.
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNotRecording(app);
    }

    /**
     * No recording means the toggle stayed unchecked, the stop button stayed hidden and no
     * forward.wav was written.
     */
    private static void assertNotRecording(AppDriver app) {
        assertFalse(((ToggleButton) app.view(R.id.recordToggle)).isChecked());
        assertFalse(app.visible(R.id.stopButton));
        assertFalse(app.file("forward.wav").exists());
    }

    @Test
    public void adsShowAtRoundFourAndEveryTenth() {
        Context context = RuntimeEnvironment.getApplication();
        int[] adRounds = {0, 4, 10, 20};
        int[] otherRounds = {1, 5, 11, 14};
        // For each pair, sets an ad round and then a nearby round without an ad, and checks both.
        for (int i = 0; i < adRounds.length; i++) {
            setRounds(context, adRounds[i]);
            assertTrue(ReverseTalkPrefs.shouldShowAd(context));
            setRounds(context, otherRounds[i]);
            assertFalse(ReverseTalkPrefs.shouldShowAd(context));
        }
    }

    /**
     * Resets the counter, then increments it rounds times, so the count is exact whatever ran
     * before.
     */
    private static void setRounds(Context context, int rounds) {
        ReverseTalkPrefs.resetRounds(context);
        for (int i = 0; i < rounds; i++) {
            ReverseTalkPrefs.incrementRounds(context);
        }
    }
}
