package quararix.framework.rmi;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;
import quararix.TestServer;
import quararix.freequery.FreeQueryErrorCode;
import quararix.repository.DAOModule;
import quararix.util.ValueType;

public class RMIServletTest {

	public static class Item {
		private String name;
		private ValueType type;
		private List<Item> children = new ArrayList<Item>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ValueType getType() {
			return type;
		}

		public void setType(ValueType type) {
			this.type = type;
		}

		public List<Item> getChildren() {
			return children;
		}

		public void setChildren(List<Item> children) {
			this.children = children;
		}
	}

	public static class EchoService {
		public Item rename(Item item, String name, int times) {
			item.setName(name + times);
			return item;
		}

		public int count(List<Item> items) {
			return items.size();
		}

		public void fail(String id) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(id);
		}
	}

	private final TestServer.Client client = new TestServer.Client();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		RMIModule.getInstance().register("EchoService", new EchoService());
	}

	@Test
	public void callTurnsJsonIntoBeansAndAnswersJson() throws Exception {
		JSONObject item = JSONObject.fromString("{\"name\":\"a\",\"type\":\"DATE\",\"children\":[{\"name\":\"b\"}]}");
		JSONObject result = (JSONObject) client.call("EchoService", "rename", item, "x", Integer.valueOf(2));
		assertEquals("x2", result.getString("name"));
		assertEquals("DATE", result.getString("type"));
		assertEquals("b", result.getJSONArray("children").getJSONObject(0).getString("name"));
		assertEquals(2, client.call("EchoService", "count", JSONArray.fromString("[{},{}]")));
	}

	@Test
	public void errorsAnswerTheErrorJson() throws Exception {
		JSONObject answer = client.answer("NoSuchService", "anything");
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("SERVICE_NOT_FOUND", answer.getString("errorCode"));
		assertEquals("NoSuchService", answer.getString("detail"));

		answer = client.answer("EchoService", "count");
		assertEquals("METHOD_NOT_FOUND", answer.getString("errorCode"));

		answer = client.answer("EchoService", "fail", "ds1");
		assertEquals(1, answer.getInt("retCode"));
		assertEquals("META_DATASOURCE_NOT_EXIST", answer.getString("errorCode"));
		assertEquals("Data source does not exist", answer.getString("message"));
		assertEquals("ds1", answer.getString("detail"));
	}

	@Test
	public void newRepositoryStartsAtNewestVersion() throws Exception {
		Connection conn = DAOModule.getInstance().getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select c_version from t_version");
		rs.next();
		assertEquals("2.2.85", rs.getString(1));
		conn.close();
	}
}
