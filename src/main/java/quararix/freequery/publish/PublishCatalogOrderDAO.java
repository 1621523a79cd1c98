/*
 * Removes stored catalog orders in bulk through HQL delete statements: either all of one user's
 * rows, or only the rows for one device type.
 */
package quararix.freequery.publish;

import quararix.repository.BaseDAO;

/**
 * The users' catalog orders.
 */
public class PublishCatalogOrderDAO extends BaseDAO<PublishCatalogOrder> {

	public PublishCatalogOrderDAO() {
		super(PublishCatalogOrder.class);
	}

	public void deleteByUser(String userId) {
		getSession().createQuery("delete from PublishCatalogOrder where userId = ?").setString(0, userId)
				.executeUpdate();
	}

	/**
	 * The user's orders for other device types are left in place.
	 */
	public void deleteByUserAndType(String userId, String type) {
		getSession().createQuery("delete from PublishCatalogOrder where userId = ? and type = ?")
				.setString(0, userId).setString(1, type).executeUpdate();
	}
}
