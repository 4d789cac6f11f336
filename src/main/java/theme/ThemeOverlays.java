package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import resources.AttrIds;

/** Utils for theme overlays. */
public abstract class ThemeOverlays {
	/**
	 * Order matters: readThemeOverlayId reads index 0, then index 1, so android:theme wins when
	 * both are set.
	 */
	private static final int[] THEME_ATTRS =
			new int[] {android.R.attr.theme, AttrIds.theme};

	private static final int[] STYLE_ATTRS = new int[] {AttrIds.themeOverlay};

	/**
	 * Reads theme overlay from attrs.
	 *
	 * @param context The {@link Context} to read attrs from.
	 * @param attrs The attibute set to read attrs from.
	 * @return The theme overlay resource id, defines ::theme or ::android:theme attribute.
	 */
	private static int readThemeOverlayId(
			Context context, AttributeSet attrs) {

		final TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
		int themeOverlayId =
				a.getResourceId(0, 0); // Index 0 corresponds to android:theme attribute.
		if (themeOverlayId == 0) {
			themeOverlayId =
					a.getResourceId(
							1, 0); // Index 1 corresponds to ::theme attribute.
		}

		// The TypedArray must be recycled before returning; the id has already been copied into a
		// local.
		a.recycle();
		return themeOverlayId;
	}

	/**
	 * Reads style id from attrs.
	 *
	 * @param context The {@link Context} to read attrs from.
	 * @param attrs The attibute set to read attrs from.
	 * @return The style resource id, or 0 if not defined.
	 */
	private static int readStyleId(
			Context context,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes) {
		// defStyleAttr and defStyleRes let a themeOverlay from the default style apply when attrs
		// lack one.
		final TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
		int styleId = a.getResourceId(0, 0);
		a.recycle();

		return styleId;
	}

	/**
	 * Creates a wrapped context with themed resources defined by the theme overlay and style
	 * attributes on the original context.
	 *
	 * @param baseContext The base {@link Context} to wrap.
	 * @param attrs The attibute set to read attrs from.
	 * @param defStyleAttr As in a View constructor.
	 * @param defStyleRes As in a View constructor.
	 * @return A themed {@link Context} derived from the baseContext with the themes applied.
	 */
	public static Context wrapWithTheme(
			Context baseContext,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleRes) {
		// A result of 0 means no themeOverlay resolved, and baseContext is returned unchanged.
		int styleId = readStyleId(baseContext, attrs, defStyleAttr, defStyleRes);
		boolean isContextThemeWrapper =
				baseContext instanceof ContextThemeWrapper;
		// For context to be wrapped the style must be defined, and if the context is already wrapped
		// should not be the same as the current one.
		if (styleId != 0
				&& (!isContextThemeWrapper
				|| ((ContextThemeWrapper) baseContext).getThemeResId() != styleId)) {
			// The style is applied first; the theme overlay below is layered on top of it.
			ContextThemeWrapper context =
					new ContextThemeWrapper(baseContext, styleId);
			int themeOverlayId = readThemeOverlayId(baseContext, attrs);
			if (themeOverlayId != 0) {
				// force=true lets the overlay's values replace those the style already set.
				context.getTheme().applyStyle(themeOverlayId, /* force= */ true);
			}
			return context;
		}
		return baseContext;
	}
}
