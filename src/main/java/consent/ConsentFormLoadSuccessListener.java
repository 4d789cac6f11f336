package consent;

/**
 * A callback that's invoked when the consent form is successfully loaded.
 */
public interface ConsentFormLoadSuccessListener {

	/**
	 * Receives the loaded form, which the caller can then show.
	 */
	void onConsentFormLoadSuccess(ConsentForm consentForm);
}
