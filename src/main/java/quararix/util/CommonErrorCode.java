/*
 * Error codes whose toString gives their text from the class's message bundle, or the constant's
 * name when the bundle lacks it.
 */
package quararix.util;

/**
 * Error codes shared by every module.
 */
public enum CommonErrorCode {
	SESSION_INVALID,
	SQL_ERROR,
	EXTRACT_UNFINISHED_OR_FAIL,
	SERVICE_NOT_FOUND,
	METHOD_NOT_FOUND,
	INVOKE_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	public String toString() {
		return helper.getMessage(this.name());
	}
}
