/*
 * Adds an integer column c_asinsightcaclfield to t_bizattr and sets it to 0 in every existing row,
 * using one statement for both steps and closing it in finally. getNewVersion names 2.2.85 as the
 * version reached.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.ValueType;

public class UpgradeTask_2_2_84 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_2_2_84.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;

		try {

			stat = conn.createStatement();

			String tableName = "t_bizattr";
			String addColumnSql = UpgradeHelper.getAddColumnSQL(type, tableName,
					"c_asinsightcaclfield", ValueType.INTEGER, true);

			String updateSql = "update t_bizattr set c_asinsightcaclfield = 0 ";

			stat.execute(addColumnSql);
			// This must follow the add-column step, because the update names the new column.
			stat.execute(updateSql);

			return true;

		} catch (SQLException e) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName()
					+ "' to " + getNewVersion() + " fail.", e);
			
			return false;
		} finally {
			DbUtil.closeDBObject(null, stat, null);
		}

	}
	
	

	public String getNewVersion() {
		return "2.2.85";
	}

}
