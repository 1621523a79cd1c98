/*
 * Holds one column of a registered table as a mutable bean of id, names, description, type, format
 * and owning table. Its identity is its id, so two instances loaded separately match in lists and
 * hash sets.
 */
package quararix.freequery.repository;

import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * A column of a registered table.
 */
public class BasicField implements IField, IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private ValueType dataType;

	private String dataFormat;

	private BasicTable table;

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

	public BasicTable getTable() {
		return table;
	}

	public void setTable(BasicTable table) {
		this.table = table;
	}

	@Override
	public BasicField clone() {
		// The copy points at the same BasicTable object, so changes made through getTable() on
		// either side show on both; only the field's own values are copied.
		BasicField field = new BasicField();
		field.setId(id);
		field.setName(name);
		field.setAlias(alias);
		field.setDesc(desc);
		field.setDataType(dataType);
		field.setDataFormat(dataFormat);
		field.setTable(table);
		return field;
	}

	/**
	 * Equal when the ids are equal (the callers remove client copies from stored lists).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A field with no id equals only itself, not even another field with a null id, so two
		// unsaved fields never match each other in lists.
		if (!(o instanceof BasicField) || getId() == null)
			return false;
		return getId().equals(((BasicField) o).getId());
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which keeps hashCode consistent with equals: equal fields always
		// share a non-null id and so its hash.
		return getId() == null ? 0 : getId().hashCode();
	}
}
