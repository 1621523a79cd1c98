/*
 * Holds a data source's query parameter as a bean: its value type, three pairs of expression kind
 * and text for the standby, default and root values, display flags, the UI component type with a
 * definition string, a tree extension type, and the owning DataSource. The only logic is
 * checkCombinPara, which parses the component definition as JSON and reads one boolean flag from
 * it, treating a blank or unparsable definition as false.
 */
package quararix.freequery.repository;

import net.sf.json.JSONObject;

import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.repository.IResource;
import quararix.util.ValueType;

/**
 * A query parameter of a data source: how its candidate, default and root values are found and how
 * it is shown.
 */
public class Parameter implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private ValueType type;

	/**
	 * Standby, default and root values each come as a ParamExprType paired with a String; the two
	 * halves are set separately, and nothing here checks that they agree.
	 */
	private ParamExprType standByType;

	private String standByValue;

	private ParamExprType defaultType;

	private String defaultValue;

	private boolean display;

	private boolean manual;

	private boolean multSelect;

	private ComponentType componentType;

	/**
	 * Free text that checkCombinPara reads as a JSON object; no other key in it is read here.
	 */
	private String componentDefine;

	private ParamExprType rootType;

	private String rootValue;

	private DropDownTreeExtendType treeExtType;

	/**
	 * Held as a String rather than a boolean like display, manual and multSelect, so an unset
	 * value is null rather than false; cacheable is the same.
	 */
	private String checkedInStandby;

	private String cacheable;

	private String extension;

	private DataSource dataSource;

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

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public ParamExprType getStandByType() {
		return standByType;
	}

	public void setStandByType(ParamExprType standByType) {
		this.standByType = standByType;
	}

	public String getStandByValue() {
		return standByValue;
	}

	public void setStandByValue(String standByValue) {
		this.standByValue = standByValue;
	}

	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}

	public boolean isMultSelect() {
		return multSelect;
	}

	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public ParamExprType getRootType() {
		return rootType;
	}

	public void setRootType(ParamExprType rootType) {
		this.rootType = rootType;
	}

	public String getRootValue() {
		return rootValue;
	}

	public void setRootValue(String rootValue) {
		this.rootValue = rootValue;
	}

	public DropDownTreeExtendType getTreeExtType() {
		return treeExtType;
	}

	public void setTreeExtType(DropDownTreeExtendType treeExtType) {
		this.treeExtType = treeExtType;
	}

	public String getCheckedInStandby() {
		return checkedInStandby;
	}

	public void setCheckedInStandby(String checkedInStandby) {
		this.checkedInStandby = checkedInStandby;
	}

	public String getCacheable() {
		return cacheable;
	}

	public void setCacheable(String cacheable) {
		this.cacheable = cacheable;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Whether the component definition (a JSON object) marks the parameter as combined
	 * ("combinPara").
	 */
	public boolean checkCombinPara() {
		// Null, empty and whitespace-only definitions return false without parsing, since trim()
		// turns "   " into an empty string.
		if (componentDefine == null || componentDefine.trim().length() == 0)
			return false;
		try {
			// optBoolean supplies false when the key is absent, so {"combinPara":true} gives true,
			// while {} or {"other":1} gives false.
			return JSONObject.fromString(componentDefine).optBoolean("combinPara", false);
		} catch (RuntimeException e) {
			// Any RuntimeException thrown while parsing, for example on text like abc, ends here
			// as false instead of reaching the caller.
			return false;
		}
	}
}
