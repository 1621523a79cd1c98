/*
 * Holds one business object of a theme as a mutable bean: names, owning theme, optional parent,
 * data source, and lists of child objects and attributes, which together make the objects of a
 * theme a tree. Parent and child links are separate properties, so nothing here keeps both sides
 * in step. A null parent marks a root, which is what the business object DAO queries for.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.IResource;

/**
 * A business object of a theme: a folder of attributes and child objects.
 */
public class BusinessObject implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private BusinessTheme theme;

	private BusinessObject parentObject;

	private DataSource dataSource;

	private List<BusinessObject> childObjects;

	private List<BusinessAttribute> attributes;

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

	public BusinessTheme getTheme() {
		return theme;
	}

	public void setTheme(BusinessTheme theme) {
		this.theme = theme;
	}

	public BusinessObject getParentObject() {
		return parentObject;
	}

	/**
	 * Sets only the upward link; the parent's child list is left unchanged.
	 */
	public void setParentObject(BusinessObject parentObject) {
		this.parentObject = parentObject;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<BusinessObject> getChildObjects() {
		return childObjects;
	}

	/**
	 * Stores the given list itself, so later changes to it show through getChildObjects().
	 */
	public void setChildObjects(List<BusinessObject> childObjects) {
		this.childObjects = childObjects;
	}

	public List<BusinessAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Kept by reference as given; the attributes' object properties are not set here.
	 */
	public void setAttributes(List<BusinessAttribute> attributes) {
		this.attributes = attributes;
	}
}
