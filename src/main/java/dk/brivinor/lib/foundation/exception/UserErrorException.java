package dk.brivinor.lib.foundation.exception;

/**
 * An exception class where the exception message is appropriate for showing to the user.
 *
 */
public class UserErrorException extends Exception {

	private static final long serialVersionUID = 4829717448039590312L;

	public UserErrorException() {
	}

	/**
	 * The message should be fit to show to the user.
	 */
	public UserErrorException(final String message) {
		super(message);
	}

	public UserErrorException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public UserErrorException(final Throwable cause) {
		super(cause);
	}
}
