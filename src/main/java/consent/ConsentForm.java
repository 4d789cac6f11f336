package consent;

import android.app.Activity;

/**
 * A consent form.
 */
public interface ConsentForm {
	/**
	 * A callback that's invoked when the consent form has been dismissed.
	 */
	interface DismissListener {
		/**
		 * Invoked when the form is dismissed, with the FormError the form passes.
		 */
		void onDismissed(FormError formError);
	}

	/**
	 * Shows the consent form.
	 *
	 * @param activity The parent activity that will show the consent form.
	 */
	void show(Activity activity, DismissListener listener);
}
