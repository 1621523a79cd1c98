/*
 * Carries one published catalog as a client receives it: its ids, name and path, the theme or
 * themes it belongs to, its display order, and flags for access and deletion. Each field is set
 * through its own setter. The only derived value is the hidden-in-browse flag, which is read from
 * the JSON text in extended.
 */
package quararix.freequery.publish;

import net.sf.json.JSONObject;

/**
 * A published catalog as a user's client shows it.
 */
public class PublishCatalogData {

	private String catId;

	private String catName;

	private String fullPath;

	private String relatePage;

	private String type;

	private String extended;

	private String themeId;

	private String themeName;

	private String themeIds;

	private String themeNames;

	/**
	 * Starts at 0 until it is set, like the two flags below, which start false.
	 */
	private int order;

	private boolean accessible;

	private boolean deleted;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getRelatePage() {
		return relatePage;
	}

	public void setRelatePage(String relatePage) {
		this.relatePage = relatePage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeIds() {
		return themeIds;
	}

	public void setThemeIds(String themeIds) {
		this.themeIds = themeIds;
	}

	public String getThemeNames() {
		return themeNames;
	}

	public void setThemeNames(String themeNames) {
		this.themeNames = themeNames;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Whether the catalog's extended data marks it hidden in browsing.
	 */
	public boolean isHiddenInBrowse() {
		// The null and "{" checks keep plain text or an absent value away from the JSON parser,
		// and such values give false. For example, " {\"hiddenInBrowse\":true}" gives true, while
		// "{}" gives false because optBoolean falls back to false when the key is missing. Text
		// that starts with "{" but is not valid JSON still goes to JSONObject.fromString.
		return extended != null && extended.trim().startsWith("{")
				&& JSONObject.fromString(extended).optBoolean("hiddenInBrowse");
	}
}
