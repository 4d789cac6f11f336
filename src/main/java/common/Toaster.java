/*
 * Shows a short toast built from a string resource id.
 */
package common;

import android.content.Context;
import android.widget.Toast;

public abstract class Toaster {
    public static void show(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }
}
