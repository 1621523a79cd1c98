package quararix.freequery.publish;

import quararix.repository.BaseDAO;

/**
 * The catalogs of the publish themes.
 */
public class PublishCatalogDAO extends BaseDAO<PublishCatalog> {

	public PublishCatalogDAO() {
		super(PublishCatalog.class);
	}

	/**
	 * Deletes the catalogs of the theme.
	 */
	public void deleteByResourceId(String themeId) {
		// Bulk HQL delete: it runs no cascades, and PublishCatalog objects already loaded in the
		// session are not changed.
		getSession().createQuery("delete from PublishCatalog where theme.id = ?").setString(0, themeId)
				.executeUpdate();
	}
}
