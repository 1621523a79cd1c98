package quararix.freequery.util;

/**
 * The devices a publish theme is shown on.
 */
public enum PublishThemeDeviceType {
	PC, PAD, PHONE
}
