/*
 * Finds the masking rule fields that point at a given field.
 */
package quararix.freequery.repository.mask;

import java.util.List;

import quararix.repository.BaseDAO;

/**
 * The DAO of the fields of masking rules.
 */
public class MaskingRuleFieldDAO extends BaseDAO<MaskingRuleField> {

	public MaskingRuleFieldDAO() {
		super(MaskingRuleField.class);
	}

	/**
	 * Returns matches from every rule, so one field can appear more than once.
	 */
	public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
		return find("from MaskingRuleField where fieldId = ?", fieldId);
	}
}
