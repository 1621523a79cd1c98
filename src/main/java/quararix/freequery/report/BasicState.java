package quararix.freequery.report;

import java.util.List;

import quararix.freequery.repository.BasicField;

/**
 * The query state of a table's data read directly: the fields that name its columns.
 */
public class BasicState {

	/**
	 * This is null until set. The list is kept as given.
	 */
	private List<BasicField> fields;

	public List<BasicField> getFields() {
		return fields;
	}

	public void setFields(List<BasicField> fields) {
		this.fields = fields;
	}
}
