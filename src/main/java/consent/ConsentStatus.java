package consent;

/** Consent status of a user. */
public enum ConsentStatus {
	/**
	 * Consent status is unknown.
	 */
	UNKNOWN,

	/**
	 * Consent is not required for the current user.
	 */
	NOT_REQUIRED,

	/**
	 * Consent is required for the current user.
	 */
	REQUIRED,
}
