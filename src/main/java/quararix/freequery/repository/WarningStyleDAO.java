package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the warning styles.
 */
public class WarningStyleDAO extends BaseDAO<WarningStyle> {

	public WarningStyleDAO() {
		super(WarningStyle.class);
	}

	/**
	 * The number for a new style: one more than the highest stored number, 1 for the first.
	 */
	public int getStyleNo() {
		// With no rows, max yields null. The result is read as Number, so any numeric type the
		// query returns works.
		Number max = (Number) getSession().createQuery("select max(number) from WarningStyle").uniqueResult();
		// Stored numbers 1, 2 and 5 give 6; no stored style gives 1.
		return max == null ? 1 : max.intValue() + 1;
	}
}
