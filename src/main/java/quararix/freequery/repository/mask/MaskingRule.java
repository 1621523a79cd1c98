/*
 * A data masking rule. It holds an apply code that says when it takes effect, an XML scope of the
 * users, roles and groups it covers, a disabled flag, and the fields it masks. MaskingRuleDAO
 * filters rules on the apply code and the disabled flag, while MaskingRuleBO reads the scope as an
 * apply range.
 */
package quararix.freequery.repository.mask;

import java.util.List;

import quararix.repository.IResource;

/**
 * A data masking rule with the fields it applies to; its scope is the XML of the users, roles and
 * groups it applies to.
 */
public class MaskingRule implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * In MaskingRuleDAO, 1 means viewing, 2 export, 3 viewing extracted data, 4 downloading
	 * extracted data and 5 both. The viewing list selects 1, 3 and 5; the export list selects 2, 4
	 * and 5.
	 */
	private int apply;

	private String content;

	private String extended;

	/**
	 * XML that MaskingRuleBO turns into a RowPermissionApplyRange.
	 */
	private String scope;

	/**
	 * Rules whose flag is true are left out of each maskListNoDisabled query.
	 */
	private boolean disabled;

	/**
	 * May be null. MaskingRuleDAO.deleteById deletes each of these fields before it deletes the
	 * rule.
	 */
	private List<MaskingRuleField> maskingRuleField;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getApply() {
		return apply;
	}

	public void setApply(int apply) {
		this.apply = apply;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public List<MaskingRuleField> getMaskingRuleField() {
		return maskingRuleField;
	}

	public void setMaskingRuleField(List<MaskingRuleField> maskingRuleField) {
		this.maskingRuleField = maskingRuleField;
	}
}
