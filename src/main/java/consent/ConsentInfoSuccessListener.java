/*
 * Callback invoked, with no arguments, when a consent information update succeeds.
 */
package consent;

public interface ConsentInfoSuccessListener {
	void onConsentInfoUpdateSuccess();
}
