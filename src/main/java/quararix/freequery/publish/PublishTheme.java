/*
 * Holds a publish theme's identity and texts, the comma-separated group, role and user id lists it
 * targets, and its catalogs, each of which points back to a theme. The catalogs list starts empty
 * rather than null, and setCatalogs replaces it with the list passed in.
 */
package quararix.freequery.publish;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.IResource;

/**
 * A publish theme (table t_publishtheme): the catalogs it publishes, to the groups, roles and users
 * named in its comma-separated id lists.
 */
public class PublishTheme implements IResource {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String groupIds;

	private String roleIds;

	private String userIds;

	/**
	 * Starts as an empty list, so getCatalogs gives a list before anything is set. Adding a
	 * catalog here does not set that catalog's theme link; the list and the back link are kept
	 * separately.
	 */
	private List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();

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

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public String getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(String roleIds) {
		this.roleIds = roleIds;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public List<PublishCatalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<PublishCatalog> catalogs) {
		this.catalogs = catalogs;
	}
}
