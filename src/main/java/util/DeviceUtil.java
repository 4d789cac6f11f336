package util;

import android.os.Build;

/**
 * What the running platform supports.
 */
public abstract class DeviceUtil {
    /**
     * View.animate() needs API 12.
     */
    public static boolean isAnimationEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * ViewPropertyAnimator.withLayer() and withEndAction() need API 16.
     */
    public static boolean supportsHardwareLayer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
