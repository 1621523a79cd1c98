package quararix.freequery.expression;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * A parameter in an expression (the marker ^P_paramId^). It renders the value SQLBuilder gave it,
 * as an SQL literal; with no value it refuses with EXPR_PARAME_NULL_VALUE, which an ignore area
 * around it turns into an always-true condition.
 */
public class InnerParamProxy implements IExpressionItem {

	private final String paramId;

	private String outputParamID;

	private ParamValue value;

	public InnerParamProxy(String paramId) {
		this.paramId = paramId;
	}

	public String getParamId() {
		return paramId;
	}

	/**
	 * The id the value is kept under in the query state: the output parameter's id when one was
	 * set, else the parameter's id.
	 */
	public String getOutputParamID() {
		return outputParamID == null ? paramId : outputParamID;
	}

	public void setOutputParamID(String outputParamID) {
		this.outputParamID = outputParamID;
	}

	public void setValue(ParamValue value) {
		// Null makes the proxy refuse to render again.
		this.value = value;
	}

	public SQLPart getSQLPart() {
		// Outside an ignore area this error reaches the caller, with paramId as its detail.
		if (value == null)
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE).setDetail(paramId);
		return new SQLPart(value.toString());
	}
}
