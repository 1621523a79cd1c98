/*
 * Holds one result column of a registered procedure: names, description, position, type, format
 * and owning procedure. It defines no equals or hashCode, so instances compare by identity, unlike
 * BasicProcedure.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * A result column of a registered procedure.
 */
public class BasicProcedureField implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * The column's position is an int, so it is 0 until set; nothing here checks it against the
	 * procedure's other columns.
	 */
	private int index;

	private ValueType dataType;

	private String dataFormat;

	private BasicProcedure procedure;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public BasicProcedure getProcedure() {
		return procedure;
	}

	/**
	 * Only this side of the link is set; the procedure's field list is not updated here.
	 */
	public void setProcedure(BasicProcedure procedure) {
		this.procedure = procedure;
	}
}
