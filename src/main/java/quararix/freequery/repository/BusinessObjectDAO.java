package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the business objects.
 */
public class BusinessObjectDAO extends BaseDAO<BusinessObject> {

	public BusinessObjectDAO() {
		super(BusinessObject.class);
	}

	/**
	 * The objects of the theme that have no parent object.
	 */
	public List<BusinessObject> getRoot(String themeId) {
		// An object with a parent is left out even when that parent belongs to another theme.
		return find("from BusinessObject where theme.id = ? and parentObject is null", themeId);
	}
}
