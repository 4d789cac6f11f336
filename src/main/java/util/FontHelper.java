/*
 * Sets a text view's typeface from assets/fonts/<name>.ttf, creating a new Typeface on every call.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets fonts shipped in assets/fonts.
 */
public abstract class FontHelper {
    public static void apply(TextView view, String name, Context context) {
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
    }
}
