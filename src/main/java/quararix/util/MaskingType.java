package quararix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The masking algorithms a masking rule names (its type); PRESERVING is order-preserving
 * encryption, which the rule editor does not offer.
 */
public enum MaskingType {
	REGEX_REPLACE, PRESERVING;

	/**
	 * Every algorithm: its name with its name as the language key of its label.
	 */
	public static Map<String, String> getAll() {
		Map<String, String> all = new LinkedHashMap<String, String>();
		// The map is linked, so the order is that of the constants.
		for (MaskingType t : values())
			all.put(t.name(), t.name());
		return all;
	}
}
