package quararix.freequery.basicdata;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TableLinkView;

/**
 * The table links of a data source being edited: a new link view of the data source, or a stored
 * one with its diagram layout.
 */
public class TableLinksViewBO {

	/**
	 * Null when a stored view has no data source.
	 */
	private final String dataSourceId;

	private final TableLinkView view;

	/**
	 * A new, empty link view of the data source.
	 */
	public TableLinksViewBO(DataSource ds) {
		// The data source must not be null. There is no stored view, so the id, alias and layout
		// all stay null.
		this.dataSourceId = ds.getId();
		this.view = null;
	}

	/**
	 * The stored link view.
	 */
	public TableLinksViewBO(String tableLinkViewId) {
		// Fails with META_LINK_VIEW_NOT_EXIST when no view has this id, so a built object always
		// holds a view.
		view = FreeQueryDAOFactory.getTableLinkViewDAO().load(tableLinkViewId);
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST).setDetail(tableLinkViewId);
		dataSourceId = view.getDataSource() == null ? null : view.getDataSource().getId();
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	/**
	 * The id of the stored view, or null for a new one.
	 */
	public String getId() {
		return view == null ? null : view.getId();
	}

	public String getAlias() {
		return view == null ? null : view.getAlias();
	}

	/**
	 * The links and their diagram, as the client stored them; null for a new view.
	 */
	public String getLayout() {
		return view == null ? null : view.getLayout();
	}
}
