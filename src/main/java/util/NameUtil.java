package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Default names for saved recordings: a fixed word and a number kept in the preferences.
 */
public abstract class NameUtil {
    public static String defaultName(Context context) {
        return "recording_" + prefs(context).getInt("nameNumber", 1);
    }

    /**
     * Moves on to the next number, so a kept default name is not offered again.
     */
    public static void refreshNames(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt("nameNumber", prefs.getInt("nameNumber", 1) + 1).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reversetalk", Context.MODE_PRIVATE);
    }
}
