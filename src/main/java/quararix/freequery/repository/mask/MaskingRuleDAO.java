package quararix.freequery.repository.mask;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the masking rules.
 */
public class MaskingRuleDAO extends BaseDAO<MaskingRule> {

	// the apply values of the client (MaskingRuleService.APPLY*)
	private static final int APPLY_LOOK = 1;

	private static final int APPLY_EXPORT = 2;

	private static final int APPLY_EXTRACT_LOOK = 3;

	private static final int APPLY_EXTRACT_EXPORT = 4;

	private static final int APPLY_ENTIRE = 5;

	public MaskingRuleDAO() {
		super(MaskingRule.class);
	}

	public MaskingRule getByName(String name) {
		return findFirst("from MaskingRule where name = ?", name);
	}

	/**
	 * Every rule in use, whatever its apply value.
	 */
	public List<MaskingRule> maskListNoDisabled() {
		return find("from MaskingRule where disabled = ?", Boolean.FALSE);
	}

	/**
	 * The rules in use that apply to viewing data: to preview, to viewing extracted data or to
	 * both viewing and export.
	 */
	public List<MaskingRule> maskListNoDisabledAndLook() {
		// APPLY_ENTIRE is in both this list and the export list, so a rule for both is returned by
		// each.
		return find("from MaskingRule where disabled = ? and apply in (?, ?, ?)", Boolean.FALSE, APPLY_LOOK,
				APPLY_EXTRACT_LOOK, APPLY_ENTIRE);
	}

	/**
	 * The rules in use that apply to export: to export, to downloading extracted data or to both
	 * viewing and export.
	 */
	public List<MaskingRule> maskListNoDisabledAndExport() {
		// The export side of the look query: the same disabled filter, with the export apply
		// values.
		return find("from MaskingRule where disabled = ? and apply in (?, ?, ?)", Boolean.FALSE, APPLY_EXPORT,
				APPLY_EXTRACT_EXPORT, APPLY_ENTIRE);
	}

	/**
	 * Deletes the rule and its fields; an unknown id does nothing.
	 */
	public void deleteById(String id) {
		MaskingRule rule = load(id);
		if (rule == null)
			return;
		if (rule.getMaskingRuleField() != null) {
			// The fields go first, in the same session, so no field is left pointing at a deleted
			// rule.
			for (MaskingRuleField field : rule.getMaskingRuleField())
				getSession().delete(field);
		}
		delete(rule);
	}
}
