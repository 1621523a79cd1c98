package quararix.util;

import quararix.config.SystemConfigService;

/**
 * String helpers.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Whether the gzipped language bundle pages may be cached: the system setting
	 * CACHE_LANGUAGE_BUNDLE, on unless it is "false".
	 */
	public static boolean isCacheLanguageBundle() {
		return !"false".equals(SystemConfigService.getInstance().getValue("CACHE_LANGUAGE_BUNDLE"));
	}
}
