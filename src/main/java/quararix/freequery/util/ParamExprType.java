package quararix.freequery.util;

/**
 * How a parameter's values are given: a SQL, a constant list, a function class or the values of
 * business-view fields.
 */
public enum ParamExprType {
	SQL, CONSTLIST, FUNC, OBJECT
}
