/*
 * Describes how values of one ValueType are displayed: prefix and suffix, a view type, a scale,
 * and decimal, date and time settings. DataFormatDAO loads it by name as its key and lists all
 * formats of a type.
 */
package quararix.freequery.repository;

import quararix.util.ValueType;

/**
 * A display format of values of one type, stored under its name.
 */
public class DataFormat {

	/**
	 * Serves as the identifier, since DataFormatDAO.getByName passes the name straight to load.
	 */
	private String name;

	private ValueType type;

	private String prefix;

	private String suffix;

	private String viewType;

	/**
	 * A primitive int, so a format that never sets it has scale 0 rather than null.
	 */
	private int scale;

	private String decimal;

	private String date;

	private String time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getDecimal() {
		return decimal;
	}

	public void setDecimal(String decimal) {
		this.decimal = decimal;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
