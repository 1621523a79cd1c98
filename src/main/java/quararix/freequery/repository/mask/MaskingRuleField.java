/*
 * A field that a masking rule applies to, holding the field's id, its alias and a link back to its
 * owning rule. MaskingRuleFieldDAO finds these fields by field id.
 */
package quararix.freequery.repository.mask;

/**
 * A field that a masking rule applies to.
 */
public class MaskingRuleField {

	private String id;

	/**
	 * The key that MaskingRuleFieldDAO.getMaskingRuleFieldByFieldId matches on.
	 */
	private String fieldId;

	private String fieldAlias;

	/**
	 * The owning rule, which lists this field in its own field list.
	 */
	private MaskingRule maskingRule;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	public MaskingRule getMaskingRule() {
		return maskingRule;
	}

	public void setMaskingRule(MaskingRule maskingRule) {
		this.maskingRule = maskingRule;
	}
}
