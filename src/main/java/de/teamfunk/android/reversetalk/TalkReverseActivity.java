/*
 * Starts the app: it gives Permissions its context, places the recorder fragment once, and keeps
 * at most one loaded interstitial, which is reloaded after each showing. It also builds the
 * store-page intent, used both to open the store and to decide whether the rating dialog may
 * appear.
 */
package de.teamfunk.android.reversetalk;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import adnetwork.InterstitialAd;
import ads.AdController;
import app.recorder.TalkReverseFragment;
import permission.Permissions;

/**
 * The app's start: hosts TalkReverseFragment, the rating prompt and the interstitial ads.
 */
public class TalkReverseActivity extends AppCompatActivity implements AdController {
    /**
     * The loaded interstitial, or null while none is ready.
     */
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that Permissions holds its application context before any check or prompt.
        Permissions.init(this);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TalkReverseFragment())
                    .commit();
        }
        loadInterstitial();
    }

    private void loadInterstitial() {
        // The callback stores the ad once it has loaded. Until then interstitial stays null and
        // isReady returns false.
        InterstitialAd.load(ad -> interstitial = ad);
    }

    private Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
    }

    public void rateApp() {
        startActivity(storeIntent());
    }

    /**
     * Shows the rating prompt when a store app can open the app's page.
     *
     * @return whether the prompt is shown.
     */
    public boolean isRatingReady() {
        // If no app can handle the market link, no dialog is shown and the caller gets false.
        if (storeIntent().resolveActivity(getPackageManager()) == null) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> rateApp())
                .setNegativeButton(R.string.rating_later, null)
                .show();
        return true;
    }

    @Override
    public boolean showInterstitial() {
        if (interstitial == null) {
            return false;
        }
        interstitial.show(this);
        // Cleared before the reload so that each loaded ad is shown at most once.
        interstitial = null;
        loadInterstitial();
        return true;
    }

    @Override
    public boolean isReady() {
        return interstitial != null;
    }
}
