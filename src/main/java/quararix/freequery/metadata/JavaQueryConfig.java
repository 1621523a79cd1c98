/*
 * Pairs a configuration item's name, alias and description with its value, all fixed at
 * construction with no setters.
 */
package quararix.freequery.metadata;

/**
 * One configuration item of a Java query, with its value.
 */
public class JavaQueryConfig {

	private String name;

	private String alias;

	private String desc;

	private String value;

	/**
	 * Arguments are stored unchecked, so a null value stays null.
	 */
	public JavaQueryConfig(String name, String alias, String desc, String value) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public String getValue() {
		return value;
	}
}
