/*
 * Describes one output column of a stored Java query: name, labels, value type and format string,
 * plus a back reference to the owning JavaQueryDefine.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * An output field of a stored Java query.
 */
public class JavaQueryDefineField implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private ValueType dataType;

	private String dataFormat;

	/**
	 * The reverse side of JavaQueryDefine.fields; the setters on either side do not touch the
	 * other, so both must be set to keep the link consistent in memory.
	 */
	private JavaQueryDefine queryDefine;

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

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public JavaQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(JavaQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}
}
