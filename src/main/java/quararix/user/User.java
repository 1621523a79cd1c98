package quararix.user;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A user (table t_user), with the roles and groups he belongs to.
 */
public class User implements IUser {

	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * Holds the digest written by setPassword.
	 */
	private String password;

	/**
	 * 0 by default, read as no limit by getCurrentUserQueryMaxRow.
	 */
	private int queryMaxRow;

	private Set<Role> roles = new HashSet<Role>();

	private Set<Group> groups = new HashSet<Group>();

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

	/**
	 * Keeps the SHA-256 hex digest of the password.
	 */
	public void setPassword(String password) {
		this.password = DigestUtils.sha256Hex(password);
	}

	public boolean checkPassword(String password) {
		// A null password is refused before any digest is made.
		return password != null && DigestUtils.sha256Hex(password).equals(this.password);
	}

	/**
	 * The most rows a query of the user may return; 0 for no limit.
	 */
	public int getQueryMaxRow() {
		return queryMaxRow;
	}

	public void setQueryMaxRow(int queryMaxRow) {
		this.queryMaxRow = queryMaxRow;
	}

	Set<Role> getRoles() {
		return roles;
	}

	void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	Set<Group> getGroups() {
		return groups;
	}

	void setGroups(Set<Group> groups) {
		this.groups = groups;
	}
}
