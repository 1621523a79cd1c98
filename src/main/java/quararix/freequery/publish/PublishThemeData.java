/*
 * Carries a publish theme to the client: the same scalar fields as PublishTheme, a list of catalog
 * views, and a map from ids to display names. The catalog list is created here and has no setter,
 * so callers fill it through getCatalogs.
 */
package quararix.freequery.publish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A publish theme as the client shows it, with its catalogs and the names of the groups, roles and
 * users it is published to.
 */
public class PublishThemeData {

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String groupIds;

	private String roleIds;

	private String userIds;

	/**
	 * Never null, and it can only be changed in place.
	 */
	private final List<PublishCatalogData> catalogs = new ArrayList<PublishCatalogData>();

	/**
	 * Stays null until setId2name is called.
	 */
	private Map<String, String> id2name;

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

	public List<PublishCatalogData> getCatalogs() {
		return catalogs;
	}

	public Map<String, String> getId2name() {
		return id2name;
	}

	public void setId2name(Map<String, String> id2name) {
		this.id2name = id2name;
	}
}
