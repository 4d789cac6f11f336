/*
 * Holds whether consent debugging is enabled and which debug geography value to use. Both are
 * fixed when the builder's build method creates the object.
 */
package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcl;
import com.google.android.gms.internal.consent_sdk.zzct;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug settings for the consent information update.
 */
public class ConsentDebugSettings {
	private final boolean debugEnabled;
	private final int debugGeography;

	ConsentDebugSettings(boolean debugEnabled,
			ConsentDebugSettingsBuilder consentDebugSettingsBuilder) {
		this.debugEnabled = debugEnabled;
		// Reads the geography through the builder's static accessor; the builder starts it at 0.
		this.debugGeography = ConsentDebugSettingsBuilder.readDebugGeography(consentDebugSettingsBuilder);
	}

	public int getDebugGeography() {
		return debugGeography;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/** Builder for a debug settings. */
	public static class ConsentDebugSettingsBuilder {
		private final Context appContext;
		private final List<String> testDeviceIds = new ArrayList<>();
		private int debugGeography = 0;
		private boolean forceDebug;

		/** Creates a builder for consent debug settings. */
		public ConsentDebugSettingsBuilder(Context context) {
			// Keeps the application context rather than the passed one, so the builder holds no
			// reference to a shorter-lived context.
			this.appContext = context.getApplicationContext();
		}

		static int readDebugGeography(ConsentDebugSettingsBuilder consentDebugSettingsBuilder) {
			return consentDebugSettingsBuilder.debugGeography;
		}

		/** Create a debug settings. */
		public ConsentDebugSettings build() {
			// Enabled if zzct.zza(true) returns true, if testDeviceIds contains the value zzcl.zza
			// returns for the app context, or if forceDebug is set.
			boolean isEnabled = zzct.zza(true)
					|| testDeviceIds.contains(zzcl.zza(appContext)) || forceDebug;
			return new ConsentDebugSettings(isEnabled, this);
		}
	}

}
