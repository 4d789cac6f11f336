package consent;

/** Error related to loading or showing a consent form. */
public class FormError {
	private final String message;
	private final int code;

	/**
	 * Stores code and message as given; neither is checked or defaulted.
	 */
	public FormError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
