package quararix.util;

import java.util.UUID;

/**
 * New ids for repository objects: 32 hexadecimal digits.
 */
public class UUIDGenerator {
	/**
	 * Drops the four hyphens of the 36-character form, leaving 32 lowercase hexadecimal digits.
	 */
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
