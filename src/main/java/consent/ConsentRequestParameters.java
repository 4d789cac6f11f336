/*
 * Carries the debug settings, under-age tag and publisher id for a consent information update.
 * These values are copied from a builder when build is called.
 */
package consent;

/** Parameters for consent information update. */
public class ConsentRequestParameters {

	private final ConsentDebugSettings debugSettings;
	private final boolean tagForUnderAge;
	private final String publisherId;

	/** Builder for the consent request parameters. */
	public final static class ConsentRequestParametersBuilder {
		/**
		 * Unset fields give the built parameters null debug settings, a false under-age tag and a
		 * null publisher id.
		 */
		private ConsentDebugSettings debugSettings;
		private boolean tagForUnderAge;
		private String publisherId;

		/** Creates a builder for consent request parameters. */
		public ConsentRequestParametersBuilder() {
		}

		/**
		 * Package-level static readers let the outer constructor pull the builder's private
		 * fields.
		 */
		static ConsentDebugSettings readDebugSettings(ConsentRequestParametersBuilder crpBuilder) {
			return crpBuilder.debugSettings;
		}

		static String readPublisherId(ConsentRequestParametersBuilder crpBuilder) {
			return crpBuilder.publisherId;
		}

		static boolean readTagForUnderAge(ConsentRequestParametersBuilder crpBuilder) {
			return crpBuilder.tagForUnderAge;
		}

		/** Create a consent request parameters object. */
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters(this);
		}

	}

	/**
	 * Each build call creates a new instance from the builder's current values. The debug settings
	 * object is shared by reference, not copied.
	 */
	ConsentRequestParameters(
			ConsentRequestParametersBuilder consentRequestParametersBuilder) {
		this.tagForUnderAge = ConsentRequestParametersBuilder.readTagForUnderAge(consentRequestParametersBuilder);
		this.publisherId = ConsentRequestParametersBuilder.readPublisherId(consentRequestParametersBuilder);
		this.debugSettings = ConsentRequestParametersBuilder.readDebugSettings(consentRequestParametersBuilder);
	}

	public ConsentDebugSettings getDebugSettings() {
		return debugSettings;
	}

	public boolean isTagForUnderAge() {
		return tagForUnderAge;
	}

	public final String getPublisherId() {
		return publisherId;
	}
}
