/*
 * Holds one parameter of a registered procedure: names, description, type, JDBC position and
 * owning procedure. Unlike the other repository beans here it implements no IResource, and it
 * keeps object identity for equality.
 */
package quararix.freequery.repository;

import quararix.util.ValueType;

/**
 * A parameter of a registered procedure, bound at its JDBC index.
 */
public class BasicProcedureParam {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private ValueType dataType;

	private int index;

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

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Nothing checks the index: it stays 0 until set, and duplicate indexes among one procedure's
	 * params are not rejected here.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public BasicProcedure getProcedure() {
		return procedure;
	}

	/**
	 * Sets only the back-reference; the procedure's getParams() list is untouched.
	 */
	public void setProcedure(BasicProcedure procedure) {
		this.procedure = procedure;
	}
}
