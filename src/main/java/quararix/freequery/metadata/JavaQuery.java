package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.QueryType;
import quararix.util.CatalogElementType;

/**
 * A query whose data a stored Java query (a plug-in) delivers. A parameter of the view gives its
 * value to the plug-in's parameters of the same name (the parameter id's last part).
 */
public class JavaQuery extends AbstractQuery {

	private final String defineId;

	private final Expression expression;

	private IJavaQueryData javaQueryData;

	JavaQuery(BusinessViewBO view, String defineId) {
		super(view);
		this.defineId = defineId;
		this.expression = new Expression("", view.getId());
	}

	public QueryType getQueryType() {
		return QueryType.JAVA;
	}

	CatalogElementType getViewType() {
		return CatalogElementType.JAVA_BUSINESS_VIEW;
	}

	/**
	 * No SQL: the plug-in delivers the data.
	 */
	Expression getTableExpression() {
		return expression;
	}

	/**
	 * Makes the plug-in afresh (the one made before is closed), configured as stored and
	 * initialised.
	 */
	public void initJavaQueryData() {
		JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(defineId);
		if (define == null)
			throw new QuararixException(FreeQueryErrorCode.NOT_EXIST_QUERY_OBJECT).setDetail(defineId);
		// Closed only after the define has loaded, so a missing define leaves the existing plug-in
		// open and in place.
		if (javaQueryData != null)
			javaQueryData.close();
		try {
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e).setDetail(define.getClassName());
		}
		// Configs, then the data source id, then init: init sees both.
		if (define.getConfigs() != null)
			javaQueryData.loadConfigs(define.getConfigs());
		if (javaQueryData instanceof IJavaQueryData.IDataSourceAware)
			((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(view.getDataSourceID());
		javaQueryData.init();
	}

	public IJavaQueryData getJavaQueryData() {
		return javaQueryData;
	}

	/**
	 * The condition on the plug-in's fields; a view built here sets none.
	 */
	public Expression getTheWhere() {
		return null;
	}

	public List<String> getJavaQueryDefineParamIdByParamId(String paramId) {
		List<String> ids = new ArrayList<String>();
		// The text after the last dot, e.g. "v1.p1" gives "p1"; an id without a dot is used whole.
		// Matched ignoring case. The list is empty before initJavaQueryData or when the plug-in
		// has no parameters.
		String name = paramId.substring(paramId.lastIndexOf('.') + 1);
		if (javaQueryData != null && javaQueryData.getParameters() != null)
			for (Parameter p : javaQueryData.getParameters())
				if (name.equalsIgnoreCase(p.getName()))
					ids.add(p.getId());
		return ids;
	}
}
