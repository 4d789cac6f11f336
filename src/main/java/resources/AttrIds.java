package resources;

/**
 * Attribute ids read by theme.ThemeOverlays.
 */
public abstract class AttrIds {
    public static final int theme = androidx.appcompat.R.attr.theme;
    public static final int themeOverlay = de.teamfunk.android.reversetalk.R.attr.themeOverlay;
}
