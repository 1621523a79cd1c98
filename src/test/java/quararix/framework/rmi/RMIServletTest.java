/*
 * Checks the servlet's error answers and the repository's starting version. A fresh, unlogged
 * client session is used. Unknown services, unmatched methods and service errors all come back as
 * JSON with retCode 1, an errorCode and, where shown, a message and a detail.
 */
package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.repository.DAOModule;

public class RMIServletTest {

	private final TestServer.Client client = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void errorsAnswerTheErrorJson() throws Exception {
		JSONObject answer = client.answer("NoSuchService", "anything");
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("SERVICE_NOT_FOUND", answer.getString("errorCode"));
		assertEquals("NoSuchService", answer.getString("detail"));

		// Called with no parameters, getFields is reported as METHOD_NOT_FOUND rather than as an
		// error of the service.
		answer = client.answer("MetaDataService", "getFields");
		assertEquals("METHOD_NOT_FOUND", answer.getString("errorCode"));

		answer = client.answer("MetaDataService", "getFields", "TAB.gone");
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("META_BASE_TABLE_NOT_EXIST", answer.getString("errorCode"));
		assertEquals("Base table does not exist", answer.getString("message"));
		assertEquals("TAB.gone", answer.getString("detail"));
	}

	@Test
	public void newRepositoryStartsAtNewestVersion() throws Exception {
		// Reads the version row straight from the repository database through the module's own
		// connection, not through the servlet.
		Connection conn = DAOModule.getInstance().getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select c_version from t_version");
		rs.next();
		assertEquals("2.2.85", rs.getString(1));
		conn.close();
	}
}
