/*
 * Reads and writes app settings and a usage counter in the private "reversetalk" shared
 * preferences file through static methods. Max time, normalize and share-forward are cached in
 * static fields after their first read. Their setters update the cache along with the stored
 * value, so later getters skip the preferences lookup. The rounds counter is never cached:
 * getRounds, incrementRounds, resetRounds and shouldShowAd each read or write the stored value
 * directly.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

import common.Logger;

/**
 * Class with static method for reading and writing preferences.
 */
public abstract class ReverseTalkPrefs {
	/**
	 * -1 marks the cache as not yet loaded; any value at or below zero makes getMaxTime read
	 * preferences again, so a stored non-positive value is re-read on every call.
	 */
	private static int maxTimeCache = -1;
	private static Boolean shareForwardCache;
	private static Boolean normalizeCache;

	public static int getMaxTime(Context context) {
		if (maxTimeCache <= 0) {
			SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
			maxTimeCache = prefs.getInt("maxtime", 20000);
		}
		return maxTimeCache;
	}

	public static boolean getNormalize(Context context) {
		if (normalizeCache == null) {
			SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
			normalizeCache = prefs.getBoolean("normalize", false);
		}
		return normalizeCache;
	}

	public static int getRounds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		// Returns -1 when no count has been stored yet, while incrementRounds treats a missing
		// count as 0, so its first call stores 1.
		return prefs.getInt("rounds", -1);
	}

	public static boolean getShareAlsoForward(Context context) {
		if (shareForwardCache == null) {
			SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
			shareForwardCache = prefs.getBoolean("shareAlsoForward", true);
		}
		return shareForwardCache;
	}

	public static void incrementRounds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		int rounds = prefs.getInt("rounds", 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("rounds", rounds + 1);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a following read already sees the new count.
		ed.apply();
	}

	public static void resetRounds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("rounds", 0);
		ed.apply();
	}

	public static void setMaxTime(Context context, int maxTime) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("maxtime", maxTime);
		ed.apply();
		maxTimeCache = maxTime;
	}

	public static void setNormalize(Context context, boolean normalize) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("normalize", normalize);
		ed.apply();
		normalizeCache = normalize;
	}

	public static void setShareAlsoForward(Context context, boolean alsoForward) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("shareAlsoForward", alsoForward);
		ed.apply();
		shareForwardCache = alsoForward;
	}

	public static boolean shouldShowAd(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
		int rounds = prefs.getInt("rounds", 0);

		// True on the fourth round and on every multiple of ten, including 0: counts 0, 4, 10 and
		// 20 give true, while 5 and 14 give false.
		boolean shouldShow = rounds == 4 || rounds % 10 == 0;
		Logger.log(">>>", "rounds:" + rounds + " - shouldShow:" + shouldShow);

		return shouldShow;
	}
}
