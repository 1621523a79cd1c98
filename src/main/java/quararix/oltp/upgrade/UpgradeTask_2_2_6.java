/*
 * Rebuilds the t_session table with a fixed nine-column layout while keeping its rows, by staging
 * them through a t_tmp_session table. doUpgrade first drops any leftover t_tmp_session. It then
 * creates the staging table, copies t_session into it, drops and recreates t_session with the same
 * layout, copies the rows back and drops the staging table. It returns true on success; an SQL
 * failure during the rebuild is logged and returns false. getNewVersion names 2.2.7 as the version
 * reached.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_2_2_6 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_2_6.class);

	public boolean doUpgrade(Connection conn, DBType type) {

		Statement stmt = null;
		try {
			// Any failure here, such as when no staging table is left from an earlier run, is
			// swallowed so the rebuild below still proceeds.
			String sql = "drop table t_tmp_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
				}
			}
		}

		try {
			// The name, type and nullability arrays are parallel by index, e.g. index 1 pairs
			// c_usernames with ASCII and true; only c_usernames, c_useraliass and c_remoteips
			// accept null.
			String sql = UpgradeHelper.getCreateSQL(type, "t_tmp_session",
					new String[] { "c_id", "c_usernames", "c_useraliass",
							"c_remoteips", "c_serverip", "c_startuptime",
							"c_currenttime", "c_sessioncount", "c_sessionids" },
			// 类型
					new ValueType[] { ValueType.STRING, ValueType.ASCII,
							ValueType.ASCII, ValueType.ASCII, ValueType.STRING,
							ValueType.DATETIME, ValueType.DATETIME,
							ValueType.INTEGER, ValueType.ASCII },
			// 是否允许为null
					new boolean[] { false, true, true, true, false, false,
							false, false, false },
			// 主键(数组下标)
					null);
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			sql = "insert into t_tmp_session(c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids) select c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids from t_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			// From here until the copy back, the rows exist only in t_tmp_session.
			sql = "drop table t_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();

			sql = UpgradeHelper.getCreateSQL(type, "t_session",
					new String[] { "c_id", "c_usernames", "c_useraliass",
							"c_remoteips", "c_serverip", "c_startuptime",
							"c_currenttime", "c_sessioncount", "c_sessionids" },
			// 类型
					new ValueType[] { ValueType.STRING, ValueType.ASCII,
							ValueType.ASCII, ValueType.ASCII, ValueType.STRING,
							ValueType.DATETIME, ValueType.DATETIME,
							ValueType.INTEGER, ValueType.ASCII },
			// 是否允许为null
					new boolean[] { false, true, true, true, false, false,
							false, false, false },
			// 主键(数组下标)
					null);
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			sql = "insert into t_session(c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids) select c_id,c_usernames,c_useraliass,c_remoteips,c_serverip,c_startuptime,c_currenttime, c_sessioncount, c_sessionids from t_tmp_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
			
			sql = "drop table t_tmp_session";
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();

			return true;

		} catch (SQLException e) {
			// An SQL error skips all remaining steps, so the tables stay as the last completed
			// step left them.
			log.error("Error", e);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
				}
			}
			return false;
		}

	}

	public String getNewVersion() {
		return "2.2.7";
	}

}
