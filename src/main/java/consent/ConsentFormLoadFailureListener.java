package consent;

/**
 * A callback that's invoked when an error occurred loading the consent form.
 */
public interface ConsentFormLoadFailureListener {
	/**
	 * Receives the error that stopped the consent form from loading.
	 */
	void onConsentFormLoadFailure(FormError formError);
}
