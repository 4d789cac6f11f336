/*
 * Stand-in for an internal class of the consent SDK, which no registry serves here: tells
 * whether debug settings apply on their own, which is on an emulator only.
 */
package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

public final class zzct {
    /** True when flag is set and this device is an emulator. */
    public static boolean zza(boolean flag) {
        return flag && (Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.PRODUCT.contains("sdk"));
    }
}
