package quararix.freequery.repository;

import quararix.repository.BaseDAO;

/**
 * The DAO of the extract marks of data sets.
 */
public class DatasetExtractMarkDAO extends BaseDAO<DatasetExtractMark> {

	public DatasetExtractMarkDAO() {
		super(DatasetExtractMark.class);
	}

	/**
	 * The extract mark of the data set, or null when it was never extracted.
	 */
	public DatasetExtractMark getByDatasetId(String datasetId) {
		// If several marks share the data set id, only the first found is returned.
		return findFirst("from DatasetExtractMark where datasetId = ?", datasetId);
	}
}
