package quararix.repository;

import java.sql.Connection;

import quararix.util.DBType;

/**
 * One step of the repository upgrade: it brings a repository older than getNewVersion() to that
 * version.
 */
public abstract class UpgradeTask {

	/**
	 * False stops the upgrade at the version of the previous task.
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
