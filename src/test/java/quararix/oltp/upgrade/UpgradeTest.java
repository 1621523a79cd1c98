package quararix.oltp.upgrade;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import quararix.TestServer;
import quararix.repository.DAOModule;

public class UpgradeTest {

	@Test
	public void anOldRepositoryIsUpgradedAtStart() throws Exception {
		File home = Files.createTempDirectory("quararix-upgrade").toFile();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:"
				+ new File(home, "repository/quararix").getAbsolutePath(), "SA", "");
		Statement stmt = conn.createStatement();
		stmt.execute("create table t_version (c_version varchar(50) not null)");
		stmt.execute("insert into t_version values ('2.2.6')");
		stmt.execute("create table t_session (c_id varchar(255), c_usernames varchar(100), c_useraliass varchar(100),"
				+ " c_remoteips varchar(100), c_serverip varchar(100), c_startuptime timestamp,"
				+ " c_currenttime timestamp, c_sessioncount integer, c_sessionids varchar(100))");
		stmt.execute("insert into t_session values ('s1', 'admin', 'Admin', '127.0.0.1', 'srv',"
				+ " timestamp '2020-01-01 10:00:00', timestamp '2020-01-01 11:00:00', 3, 'a,b,c')");
		stmt.execute("create table t_bizattr (c_id varchar(255) primary key, c_name varchar(255))");
		stmt.execute("insert into t_bizattr values ('b1', 'amount')");
		stmt.execute("SHUTDOWN");
		conn.close();

		TestServer.start(home);

		conn = DAOModule.getInstance().getConnection();
		stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("select c_version from t_version");
		rs.next();
		assertEquals("2.2.85", rs.getString(1));
		rs = stmt.executeQuery("select c_usernames, c_sessioncount, c_sessionids from t_session");
		rs.next();
		assertEquals("admin", rs.getString(1));
		assertEquals(3, rs.getInt(2));
		assertEquals("a,b,c", rs.getString(3));
		rs = conn.getMetaData().getColumns(null, null, "T_SESSION", "C_SERVERIP");
		rs.next();
		assertEquals("NO", rs.getString("IS_NULLABLE"));
		rs = stmt.executeQuery("select c_asinsightcaclfield from t_bizattr where c_id = 'b1'");
		rs.next();
		assertEquals(0, rs.getInt(1));
		conn.close();
	}
}
