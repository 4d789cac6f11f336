package res;

/**
 * Holder of an app resource id.
 */
public abstract class AppStyles {
	/**
	 * Fixed generated resource id. It is valid only while the app's resource table assigns this
	 * same value.
	 */
	public final static int THEME_RES_ID = 2131755039;
}
