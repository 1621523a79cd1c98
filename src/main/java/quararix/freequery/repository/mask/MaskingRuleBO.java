package quararix.freequery.repository.mask;

import quararix.freequery.client.permission.RowPermissionApplyRange;

/**
 * A masking rule as the client service hands it out, with its scope read as an apply range.
 */
public class MaskingRuleBO {

	/**
	 * Holds the rule itself, so changes made through getMaskingRule show in this object.
	 */
	private final MaskingRule maskingRule;

	public MaskingRuleBO(MaskingRule maskingRule) {
		this.maskingRule = maskingRule;
	}

	public MaskingRule getMaskingRule() {
		return maskingRule;
	}

	/**
	 * The users, roles and groups the rule applies to, read from its scope; null when the rule has
	 * no scope.
	 */
	public RowPermissionApplyRange getApplyRange() {
		// The scope is parsed again on every call, so a changed scope shows at once.
		return RowPermissionApplyRange.fromXmlString(maskingRule.getScope());
	}
}
