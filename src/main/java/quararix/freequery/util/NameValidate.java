package quararix.freequery.util;

import quararix.util.DBType;

/**
 * The naming rules of the catalog: names and aliases may not hold the characters that the client
 * uses as separators and quotes.
 */
public class NameValidate {

	/**
	 * The text (a comment of a database of that type, which becomes an alias or description)
	 * without the characters the catalog's names reject: \ / : * ? " ' &lt; &gt; | ; line breaks
	 * and tabs become spaces.
	 */
	public static String replaceSpecialChar(String text, DBType dbType) {
		if (text == null)
			return null;
		// Line breaks and tabs become spaces first, then the listed characters are dropped and the
		// ends trimmed: "a:b\tc " gives "ab c".
		return text.replaceAll("[\\r\\n\\t]", " ").replaceAll("[\\\\/:*?\"'<>|]", "").trim();
	}
}
