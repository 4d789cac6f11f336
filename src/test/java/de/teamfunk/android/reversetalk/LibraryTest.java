/*
 * Checks two pieces kept for other callers. Consent debug settings turn debugging on only after
 * the build fingerprint is changed to an emulator one. ThemeOverlays wraps a context only when the
 * attributes name an overlay.
 */
package de.teamfunk.android.reversetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import consent.ConsentDebugSettings;
import theme.ThemeOverlays;

/**
 * The consent debug settings and the theme overlays kept for their callers.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void consentDebugIsOnOnlyOnAnEmulator() {
        // Robolectric's default fingerprint leaves debugging off.
        assertFalse(new ConsentDebugSettings.ConsentDebugSettingsBuilder(context).build().isDebugEnabled());
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator:15/test-keys");
        assertTrue(new ConsentDebugSettings.ConsentDebugSettingsBuilder(context).build().isDebugEnabled());
    }

    @Test
    public void themeOverlayWrapsOnlyWhenAttrsNameOne() {
        Context wrapped = ThemeOverlays.wrapWithTheme(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.themeOverlay, "@style/AppTheme").build(), 0, 0);
        // The wrapper carries the style that the themeOverlay attribute points at.
        assertEquals(R.style.AppTheme, ((ContextThemeWrapper) wrapped).getThemeResId());
        // With no such attribute, the very same context comes back rather than a wrapper.
        assertSame(context, ThemeOverlays.wrapWithTheme(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
