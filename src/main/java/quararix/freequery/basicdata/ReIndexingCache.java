package quararix.freequery.basicdata;

import java.util.HashMap;
import java.util.Map;

import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TableLinkView;

/**
 * Every table, field and table link view of the repository, read once, by id: while it is set,
 * the metadata service looks them up here instead of loading each one.
 */
public class ReIndexingCache {

	public final Map<String, BasicTable> basicTablesCache = new HashMap<String, BasicTable>();

	public final Map<String, BasicField> basicFieldsCache = new HashMap<String, BasicField>();

	public final Map<String, TableLinkView> tableLinkViewsCache = new HashMap<String, TableLinkView>();

	/**
	 * Reads everything once, so this is a snapshot: later changes are not seen. When ids repeat,
	 * the last row read wins.
	 */
	public ReIndexingCache() {
		for (BasicTable table : FreeQueryDAOFactory.getBasicTableDAO().findAll())
			basicTablesCache.put(table.getId(), table);
		for (BasicField field : FreeQueryDAOFactory.getBasicFieldDAO().findAll())
			basicFieldsCache.put(field.getId(), field);
		for (TableLinkView view : FreeQueryDAOFactory.getTableLinkViewDAO().findAll())
			tableLinkViewsCache.put(view.getId(), view);
	}
}
