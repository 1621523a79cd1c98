/*
 * Reads business attributes by the id of their theme through the inherited repository queries.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the business attributes.
 */
public class BusinessAttributeDAO extends BaseDAO<BusinessAttribute> {

	public BusinessAttributeDAO() {
		super(BusinessAttribute.class);
	}

	/**
	 * Matches on theme.id only, so the attributes of every object in the theme come back in one
	 * list.
	 */
	public List<BusinessAttribute> findObjectsByThemeID(String themeId) {
		return find("from BusinessAttribute where theme.id = ?", themeId);
	}
}
