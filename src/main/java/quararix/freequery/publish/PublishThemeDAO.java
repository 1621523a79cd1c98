/*
 * Gives PublishTheme the generic data access of BaseDAO and adds no queries.
 */
package quararix.freequery.publish;

import quararix.repository.BaseDAO;

/**
 * The publish themes.
 */
public class PublishThemeDAO extends BaseDAO<PublishTheme> {

	public PublishThemeDAO() {
		super(PublishTheme.class);
	}
}
