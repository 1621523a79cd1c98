package quararix.freequery.export;

import quararix.util.StringUtil;

/**
 * The steps of an export, as ExportStatus shows them; toString is the text in the user's language.
 */
public enum ExportMessage {
	GET_GRID_DATA, EXECUTE_REPORT, ADD_TO_FILE, DOWNLOAD_FILE;

	@Override
	public String toString() {
		// The text key is the constant's name, so renaming a constant needs a new key.
		return StringUtil.getLanguageValue("ExportMessage." + name());
	}
}
