/*
 * Holds one catalog entry of a publish theme: a link to its owning theme, the published catalog's
 * id and the page it opens.
 */
package quararix.freequery.publish;

/**
 * A catalog published by a theme (table t_publishcatalog), with the page it opens.
 */
public class PublishCatalog {

	private String id;

	/**
	 * PublishCatalogDAO.deleteByResourceId finds rows through this link, as theme.id.
	 */
	private PublishTheme theme;

	private String catId;

	private String relatePage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public PublishTheme getTheme() {
		return theme;
	}

	public void setTheme(PublishTheme theme) {
		this.theme = theme;
	}

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getRelatePage() {
		return relatePage;
	}

	public void setRelatePage(String relatePage) {
		this.relatePage = relatePage;
	}
}
