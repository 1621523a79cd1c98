package quararix;

/**
 * The error the server hands to the client: an error code enum (whose toString() is its message)
 * and an optional detail.
 */
public class QuararixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Enum<?> errorCode;

	private String detail;

	public QuararixException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		// The Throwable message is the code's name; getMessage() below gives the code's text and
		// the detail instead.
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Returns this, so that it can be chained onto the constructor in a throw.
	 */
	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getMessage() {
		String message = errorCode.toString();
		return detail == null ? message : message + ": " + detail;
	}
}
