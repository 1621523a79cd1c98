package quararix.freequery.client.maskingrule;

import java.sql.Clob;
import java.sql.ResultSet;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRuleBO;

/**
 * A masking algorithm applied to the values of a result set's masked columns (by 1-based column
 * index), for the rule, the query state and the view the values are read for.
 */
public abstract class AbstractMaskingRule {

	protected final MaskingRuleBO maskingRuleBO;

	protected final BusinessViewState state;

	protected final BusinessViewBO view;

	protected final ResultSet rs;

	/**
	 * Kept for subclasses as given; no argument is checked.
	 */
	public AbstractMaskingRule(MaskingRuleBO maskingRuleBO, BusinessViewState state, BusinessViewBO view, ResultSet rs) {
		this.maskingRuleBO = maskingRuleBO;
		this.state = state;
		this.view = view;
		this.rs = rs;
	}

	/**
	 * Each execute method takes a value read from the 1-based column and returns its masked value
	 * of the same kind.
	 */
	public abstract String executeString(int index, String value);

	public abstract Object executeObject(int index, Object value);

	public abstract Clob executeClob(int index, Clob value);
}
