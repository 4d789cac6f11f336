/*
 * Stand-in for the interstitial ad network, which is not rebuilt here: an ad "loads" without any
 * network and shows as a plain dialog with the word "Ad" and a close button.
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class InterstitialAd {
    /** Hands a loaded ad to onLoaded on the main thread. */
    public static void load(Consumer<InterstitialAd> onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> onLoaded.accept(new InterstitialAd()));
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .show();
    }
}
