package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the parameter settings per data type.
 */
public class DatatypeRefParamConfigDAO extends BaseDAO<DatatypeRefParamConfig> {

	public DatatypeRefParamConfigDAO() {
		super(DatatypeRefParamConfig.class);
	}

	/**
	 * The settings of the data type, or null.
	 */
	public DatatypeRefParamConfig getOne(String type) {
		// Loads by key, and the key is the type string itself.
		return load(type);
	}
}
