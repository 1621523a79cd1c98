package quararix.freequery.metadata;

import java.util.Collections;
import java.util.List;

import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;

/**
 * A parameter a business view asks for: its value is kept in the query state under its id, and
 * goes to the parameters it stands for (its children, by id).
 */
public class OutputParameter {

	private final String id;

	private final DataSource dataSource;

	public OutputParameter(String id, DataSource dataSource) {
		this.id = id;
		this.dataSource = dataSource;
	}

	/**
	 * The id of the output parameter a warning of a view makes of one of its parameters.
	 */
	public static String makeWarningOutputParamID(String viewId, String name) {
		// E.g. view "v1" and name "p" give "v1.WARN.p".
		return viewId + ".WARN." + name;
	}

	public String getId() {
		return id;
	}

	public String getAlias() {
		Parameter p = MetaDataRuntimeContext.getInstance().searchParameter(id);
		// Falls back to the id when the runtime context knows no parameter of that id.
		return p == null ? id : p.getAlias();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public List<String> getChildren() {
		// Its only child is the parameter of its own id. The list is immutable.
		return Collections.singletonList(id);
	}
}
