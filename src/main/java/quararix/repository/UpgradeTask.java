package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.util.DBType;

/**
 * One step of the repository upgrade: it brings a repository older than getNewVersion() to that
 * version.
 */
public abstract class UpgradeTask {

	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();

	protected void closeDBObject(ResultSet rs, Statement stmt) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
	}
}
