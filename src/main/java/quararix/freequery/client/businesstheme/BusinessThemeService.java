package quararix.freequery.client.businesstheme;

import quararix.oltp.FreeQueryModule;

/**
 * The business themes as the client sees them.
 */
public class BusinessThemeService {

	/**
	 * The system setting that tells whether table links are kept for the whole data source
	 * ("true", the default) or for each business theme ("false").
	 */
	public static final String GLOBAL_TABLE_LINKS = "GLOBAL_TABLE_LINKS";

	private static final BusinessThemeService instance = new BusinessThemeService();

	public static BusinessThemeService getInstance() {
		return instance;
	}

	/**
	 * Whether the table links of a data source are shared by all its themes, so that editing them
	 * for a theme needs the right to write the data source's links.
	 */
	public boolean isGlobalTableLinks() {
		// Only the exact text "false" makes links per theme. A missing setting, "FALSE" or any
		// other value keeps them global.
		return !"false".equals(FreeQueryModule.getInstance().getSystemConfigService().getValue(GLOBAL_TABLE_LINKS));
	}
}
