package ads;

/**
 * Contract for interstitial ads: a readiness check, plus a show request that reports whether
 * display happens.
 */
public interface AdController {
	/**
	 * Show interstitial ad.
	 *
	 * @return boolean value if the interstitial ad will be displayed.
	 */
	boolean showInterstitial();

	/**
	 * Check is the interstitial ad is ready to show.
	 *
	 * @return boolean value if the interstitial ad is ready to show.
	 */
	boolean isReady();
}
