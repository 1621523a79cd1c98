package quararix.freequery.repository;

import java.util.List;

import quararix.repository.BaseDAO;
import quararix.util.ValueType;

/**
 * The DAO of the display formats, stored under their names.
 */
public class DataFormatDAO extends BaseDAO<DataFormat> {

	public DataFormatDAO() {
		super(DataFormat.class);
	}

	public List<DataFormat> getByType(ValueType type) {
		// Matches on the type field exactly, with no ordering in the query.
		return find("from DataFormat where type = ?", type);
	}

	public DataFormat getByName(String name) {
		// Loads by key, because a format's name is its key.
		return load(name);
	}
}
