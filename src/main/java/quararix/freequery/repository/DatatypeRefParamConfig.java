package quararix.freequery.repository;

/**
 * The parameter settings used for the fields of one data type, stored under the type.
 */
public class DatatypeRefParamConfig {

	/**
	 * The type is the record key, since DatatypeRefParamConfigDAO.getOne loads by it. There is one
	 * settings record per type.
	 */
	private String type;

	private String operation;

	private String paramid;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getParamid() {
		return paramid;
	}

	public void setParamid(String paramid) {
		this.paramid = paramid;
	}
}
