/*
 * Drives the CSV export over /ExportServlet, and once straight through CSVExport. The table is
 * built for the tests, and its rows hold a text with a comma, a quote and a line break, a row of
 * NULLs, and a row of CJK text. The setup writes the table and a procedure over plain JDBC and
 * registers them. It gives PRICE a money format and DAY a day format, lets everyone reference the
 * data source but gives the NOTE field no permissions, and logs admin in. Each test opens a view
 * through a remote call, wraps it in a simple report of the session, and fetches the servlet with
 * options, decoding the bytes as GBK unless it asks for UTF-8.
 */
package quararix.freequery.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONObject;
import quararix.TestDatabase;
import quararix.TestServer;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.PermissionItem;
import quararix.catalogtree.PurviewType;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.AggregateMethod;
import quararix.repository.HibernateUtil;
import quararix.state.StateModule;
import quararix.user.TestUsers;
import quararix.user.User;
import quararix.usermanager.UserManagerModule;
import quararix.util.ValueType;

/**
 * Reports exported as CSV through /ExportServlet (and CSVExport.export), over HR.TRY of a test
 * database: text with the delimiter, a quote and a line break, other text, integers, decimals (with
 * a money format), dates (with a day format) and NULLs.
 */
public class CSVExportTest {

	/**
	 * Prefix of the field ids of HR.TRY; tableReport adds the column name, e.g.
	 * FIELD.export.HR.TRY.NOTE.
	 */
	private static final String F = "FIELD.export.HR.TRY.";

	/**
	 * The first row's NOTE, holding the three things a CSV cell must quote for: a quote, the
	 * delimiter and a line break.
	 */
	private static final String NOTE = "say \"hi\", then\ngo";

	private static final TestServer.Client admin = new TestServer.Client();

	/**
	 * A user without role or department, for whom the NOTE field is masked.
	 */
	private static User bob;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestDatabase.create("export");
		Connection conn = DriverManager.getConnection(TestDatabase.url("export"), "SA", "");
		Statement st = conn.createStatement();
		st.execute("create table HR.TRY (ID int, NOTE varchar(60), QTY int, PRICE decimal(10,2), DAY date)");
		// CHAR(10) puts a real line break into the text.
		st.execute("insert into HR.TRY values (1, 'say \"hi\", then' || CHAR(10) || 'go', 12, 1234.5, date '2024-01-02')");
		st.execute("insert into HR.TRY values (2, NULL, NULL, NULL, NULL)");
		st.execute("insert into HR.TRY values (3, 'plain 汉字', 7, 0.25, date '2024-12-31')");
		st.execute("create procedure HR.TRY_LIST() reads sql data dynamic result sets 1 begin atomic"
				+ " declare c cursor with return for select ID, NOTE from HR.TRY order by ID; open c; end");
		conn.close();
		MetaDataServiceImpl meta = MetaDataServiceImpl.getInstance();
		meta.addTables("DS.export", Arrays.asList(new JDBCTable("HR", "TRY", JDBCTable.Type.TABLE, "")));
		// With the $ prefix and two decimals, the thousands view turns 1234.5 into $1,234.50.
		format("money", ValueType.DOUBLE, "PRICE").setViewType("THOUSANDS");
		format("day", ValueType.DATE, "DAY").setDate("dd.MM.yyyy");
		meta.addProcedures("DS.export", meta.getProcedures("DS.export", "HR"));
		HibernateUtil.commitSession();
		// Reloads the procedure's fields from its first detected result set with no parameters, so
		// the procedure view below can select ID and NOTE.
		BasicProcedure proc = new BasicProcedure();
		proc.setId("PROC.export.HR.null.TRY_LIST");
		proc.setParams(new ArrayList<BasicProcedureParam>());
		proc.setFields(meta.autoDetectProcedureResultSet(proc, new ArrayList<String>()).get(0));
		meta.updateProcedure(proc);
		// Everyone may reference the data source, while NOTE gets an empty assignment, so bob,
		// with no rights of his own, sees -- in its place.
		CatalogTreeModule.getInstance().setAssignedPermissions("DS.export", false,
				Arrays.asList(new PermissionItem(CatalogTreeModule.EVERYONE, PurviewType.REF)));
		CatalogTreeModule.getInstance().setAssignedPermissions(F + "NOTE", false, null);
		// Commits the formats, fields and permissions before any remote session reads them.
		HibernateUtil.commitSession();
		bob = TestUsers.user("bob", null, null);
		admin.call("UserManagerModule", "login", "admin", "admin");
	}

	/**
	 * Saves a named format with scale 2 and a $ prefix only for money, and names it on the
	 * column's field. The field is not saved here but goes in with start's commit, and the caller
	 * finishes the returned format before that commit.
	 */
	private static DataFormat format(String name, ValueType type, String column) {
		DataFormat format = new DataFormat();
		format.setName(name);
		format.setType(type);
		format.setPrefix(name.equals("money") ? "$" : null);
		format.setScale(2);
		FreeQueryDAOFactory.getDataFormatDAO().save(format);
		BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().load(F + column);
		field.setDataFormat(name);
		return format;
	}

	/**
	 * A new report of the client's session over the view the remote call opens; its client id.
	 */
	private static String report(TestServer.Client client, String method, Object... params) throws Exception {
		// The remote method returns the id of the view it opened, and the new report is then built
		// from that view.
		String view = (String) client.call("BusinessViewService", method, params);
		String id = ((JSONObject) client.call("ClientReportService", "createSimpleReport")).getString("clientId");
		client.call("ClientReportService", "initFromBizViewInternal", id, view);
		return id;
	}

	private static String tableReport(TestServer.Client client, String... columns) throws Exception {
		List<String> ids = new ArrayList<String>();
		// An id that starts with CALC is a calculated field's full id and stays as it is; any
		// other entry is a column name of HR.TRY.
		for (String c : columns)
			ids.add(c.startsWith("CALC") ? c : F + c);
		return report(client, "openBusinessView", "DS.export", ids);
	}

	private static String path(String clientId, String options) throws Exception {
		// The client id is URL-encoded; the options start with & and are appended as they are,
		// e.g. &delimiter=%3B for a semicolon.
		return "/ExportServlet?clientId=" + URLEncoder.encode(clientId, "UTF-8") + options;
	}

	private static String export(TestServer.Client client, String clientId, String options) throws Exception {
		// The servlet writes GBK unless codeType asks for another encoding.
		return new String(client.get(path(clientId, options)), "GBK");
	}

	private static JSONObject status() throws Exception {
		// Reads the export state of admin's session, which the servlet answers as UTF-8 JSON with
		// the state under result.
		return JSONObject.fromString(new String(admin.get("/ExportServlet?action=status"), "UTF-8")).getJSONObject("result");
	}

	/**
	 * The cells of the CSV text: quoted cells may hold the delimiter, line breaks and doubled quotes.
	 */
	private static List<List<String>> parse(String csv, char delimiter) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < csv.length(); i++) {
			char ch = csv.charAt(i);
			// Inside quotes, a doubled quote stands for one quote and both characters are
			// consumed; any other quote opens or closes the quoted part.
			if (quoted && ch == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
				cell.append('"');
				i++;
			} else if (ch == '"') {
				quoted = !quoted;
			} else if (!quoted && (ch == delimiter || ch == '\n')) {
				row.add(cell.toString());
				cell.setLength(0);
				if (ch == '\n') {
					rows.add(row);
					row = new ArrayList<String>();
				}
			} else {
				cell.append(ch);
			}
		}
		return rows;
	}

	/**
	 * With displayValue, every non-null cell is quoted and formatted, and a NULL is an empty cell.
	 * The default raw values leave numbers unquoted and unformatted and quote the text, writing a
	 * NULL text as an empty quoted cell but a NULL number as nothing.
	 */
	@Test
	public void rowsAsCsvWithTheReportsFormatsOrRawValues() throws Exception {
		String report = tableReport(admin, "ID", "NOTE", "QTY", "PRICE", "DAY");
		assertEquals("ID,NOTE,QTY,PRICE,DAY\n"
				+ "\"1\",\"say \"\"hi\"\", then\ngo\",\"12\",\"$1,234.50\",\"02.01.2024\"\n"
				+ "\"2\",,,,\n"
				+ "\"3\",\"plain 汉字\",\"7\",\"$0.25\",\"31.12.2024\"\n",
				export(admin, report, "&delimiter=,&valueType=displayValue"));
		assertEquals("1,\"say \"\"hi\"\", then\ngo\",12,1234.5,2024-01-02\n"
				+ "2,\"\",,,\n"
				+ "3,\"plain 汉字\",7,0.25,2024-12-31\n",
				export(admin, report, "&delimiter=,&ignoreHeader=true"));
	}

	@Test
	public void textWithDelimiterQuotesAndLineBreaksReadsBack() throws Exception {
		// The extra rows hold a quoted word and a lone quote; row 0 of the parsed output is the
		// header, so four data rows follow.
		String report = report(admin, "openRawSqlView", "DS.export", "select NOTE, ID from HR.TRY where ID <> 2"
				+ " union all select '\"boxed\"', 4 from HR.TRY where ID = 1 union all select '\"', 5 from HR.TRY where ID = 1");
		// Both value types must read back to the same cells.
		for (String valueType : new String[] { "displayValue", "raw" }) {
			List<List<String>> rows = parse(export(admin, report, "&delimiter=,&valueType=" + valueType), ',');
			assertEquals(5, rows.size());
			assertEquals(Arrays.asList(NOTE, "1"), rows.get(1));
			assertEquals(Arrays.asList("plain 汉字", "3"), rows.get(2));
			assertEquals(Arrays.asList("\"boxed\"", "4"), rows.get(3));
			assertEquals(Arrays.asList("\"", "5"), rows.get(4));
		}
	}

	@Test
	public void anExportRuleMasksTheExportedText() throws Exception {
		// apply 2 makes the rule act on exports; for admin it turns each vowel of NOTE into #, so
		// plain becomes pl##n.
		JSONObject rule = JSONObject.fromString("{\"name\":\"vowels\",\"apply\":2,"
				+ "\"content\":\"{\\\"regex\\\":\\\"[aeiou]\\\",\\\"regexChar\\\":\\\"#\\\"}\","
				+ "\"maskingRuleField\":[{\"fieldId\":\"" + F + "NOTE\"}]}");
		JSONObject range = JSONObject.fromString("{\"applicable\":1,\"users\":[{\"id\":\"ADMIN\"}]}");
		admin.call("MaskingRuleService", "save", rule, range, "MASKINGRULES");
		String report = tableReport(admin, "ID", "NOTE");
		try {
			assertTrue(export(admin, report, "&delimiter=,").endsWith("3,\"pl##n 汉字\"\n"));
		} finally {
			admin.call("MaskingRuleService", "deleteMaskingRule", "MASKINGRULES.vowels");
		}
		// The same report exports unmasked once the rule is gone, so rules are looked up at export
		// time, not when the report was made.
		assertTrue(export(admin, report, "&delimiter=,").endsWith("3,\"plain 汉字\"\n"));
	}

	@Test
	public void gbkByDefaultAndTheByteOrderMarkOnlyWithUtf8() throws Exception {
		String report = tableReport(admin, "NOTE");
		// In GBK no byte order mark is written even though isBOM is true: the first byte is the
		// opening quote.
		byte[] gbk = admin.get(path(report, "&delimiter=,&isBOM=true&ignoreHeader=true"));
		assertTrue(new String(gbk, "GBK").endsWith("\"plain 汉字\"\n"));
		assertEquals('"', gbk[0]);
		byte[] utf8 = admin.get(path(report, "&delimiter=,&codeType=UTF-8&isBOM=true&ignoreHeader=true"));
		// With UTF-8 and isBOM, the output starts with the three bytes of the UTF-8 byte order
		// mark, followed by the same text as the GBK export.
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, Arrays.copyOf(utf8, 3));
		assertEquals("\uFEFF" + new String(gbk, "GBK"), new String(utf8, "UTF-8"));
		assertEquals('"', admin.get(path(report, "&delimiter=,&codeType=UTF-8&ignoreHeader=true"))[0]);
	}

	@Test
	public void partOfTheRowsExcelModeAndOtherDelimiters() throws Exception {
		String report = tableReport(admin, "ID", "NOTE");
		// result=part with maxRow=1 keeps the header and the first row only.
		assertEquals("ID;NOTE\n1;\"say \"\"hi\"\", then\ngo\"\n",
				export(admin, report, "&delimiter=%3B&maxRow=1&result=part"));
		assertEquals("ID\tNOTE\n\"1\"\t\"say \"\"hi\"\", then\ngo\"\n\"2\"\t\n\"3\"\t\"\tplain 汉字\"\n",
				export(admin, report, "&delimiter=%09&valueType=displayValue&mode=excel"));
	}

	@Test
	public void calculatedFieldPerRowAndTheTotalRow() throws Exception {
		// Both calculated fields are constants, created from one CalcField object renamed between
		// calls; each create returns a new id.
		CalcField half = new CalcField();
		half.setName("HALF");
		half.setExpression("ROUND(5 / 2, 1)");
		half.setDataType(ValueType.DOUBLE);
		String halfId = ((JSONObject) admin.call("MetaDataService", "createCalcField", "DS.export", "DS.export", half))
				.getString("id");
		half.setName("FIVE");
		half.setExpression("2 + 3");
		half.setDataType(ValueType.INTEGER);
		String fiveId = ((JSONObject) admin.call("MetaDataService", "createCalcField", "DS.export", "DS.export", half))
				.getString("id");
		String report = tableReport(admin, "ID", "QTY", "PRICE", halfId, fiveId);
		// Totals for QTY and PRICE add a last row: 12 + 7 = 19, and 1234.5 + 0.25 = 1234.75, shown
		// as $1,234.75, with the other cells empty. The constant fields keep their values even in
		// the all-NULL row.
		admin.call("ClientReportService", "setTotal", report, Arrays.asList(F + "QTY", F + "PRICE"));
		assertEquals("ID,QTY,PRICE,HALF,FIVE\n\"1\",\"12\",\"$1,234.50\",\"2.5\",\"5\"\n\"2\",,,\"2.5\",\"5\"\n"
				+ "\"3\",\"7\",\"$0.25\",\"2.5\",\"5\"\n,\"19\",\"$1,234.75\",,\n",
				export(admin, report, "&delimiter=,&valueType=displayValue"));

		// a calculated field that reads the row reads it from the result store, behind the licence
		half.setName("TWICE");
		half.setExpression("[QTY] * 2");
		half.setDataType(ValueType.DOUBLE);
		String twiceId = ((JSONObject) admin.call("MetaDataService", "createCalcField", "DS.export", "DS.export", half))
				.getString("id");
		// The export answers with a JSON error instead of CSV.
		JSONObject refused = JSONObject.fromString(export(admin, tableReport(admin, "QTY", twiceId), "&delimiter=,"));
		assertEquals("LICENSE_ERROR", refused.getString("errorCode"));
	}

	@Test
	public void aDateFieldOverANumberColumnWithNulls() throws Exception {
		CalcField day = new CalcField();
		day.setName("DAYNUM");
		// Built into the SQL, the expression gives NULL for ID 2 and ID + 20240100 otherwise, e.g.
		// 20240101 for ID 1, which the DATE type exports as that day in yyyy-MM-dd form; the NULL
		// row's cell is empty.
		day.setExpression("CAST(NULLIF(ID, 2) + 20240100 AS NUMERIC(8))");
		day.setDataType(ValueType.DATE);
		day.setIsBuildSql(true);
		String dayId = ((JSONObject) admin.call("MetaDataService", "createCalcField", "DS.export", "DS.export", day))
				.getString("id");
		assertEquals("ID,DAYNUM\n1,2024-01-01\n2,\n3,2024-01-03\n",
				export(admin, tableReport(admin, "ID", dayId), "&delimiter=,"));
	}

	@Test
	public void rawSqlScriptAndProcedureViews() throws Exception {
		String script = report(admin, "openRawSqlView", "DS.export", "create table HR.TMP as (select ID, NOTE from HR.TRY)"
				+ " with data; select ID, NOTE as TEXT from HR.TMP where ID > 1; drop table HR.TMP");
		// Each export runs the whole script again, so the second run creates the table anew.
		for (int i = 0; i < 2; i++) // the script's last statement dropped the table it made
			assertEquals("ID,TEXT\n2,\"\"\n3,\"plain 汉字\"\n", export(admin, script, "&delimiter=,"));

		// The procedure fields are listed NOTE first, and the columns come out in that order.
		String procedure = report(admin, "openProcedureView", "DS.export", "PROC.export.HR.null.TRY_LIST",
				Arrays.asList("PROCFIELD.export.HR.null.TRY_LIST.NOTE", "PROCFIELD.export.HR.null.TRY_LIST.ID"));
		assertEquals("NOTE;ID\n\"say \"\"hi\"\", then\ngo\";\"1\"\n;\"2\"\n\"plain 汉字\";\"3\"\n",
				export(admin, procedure, "&delimiter=%3B&valueType=displayValue"));
	}

	@Test
	public void theSessionsStatusShowsProgressAndAnInterruptStopsTheExport() throws Exception {
		// A hundred thousand rows of 200 characters each keep the export running long enough to
		// ask its status midway.
		String report = report(admin, "openRawSqlView", "DS.export",
				"select X, REPEAT('x', 200) as PAD from UNNEST(SEQUENCE_ARRAY(1, 100000, 1)) as T(X)");
		// The connection is read line by line while the server still writes, so the status below
		// is taken during the export.
		HttpURLConnection conn = admin.open(path(report, "&delimiter=,&maxRow=10"));
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
		assertEquals("X,PAD", in.readLine());
		assertTrue(in.readLine().startsWith("1,\"xxx"));
		JSONObject running = status();
		assertTrue(running.getString("message"), running.getString("message").startsWith("Writing the rows, Rows have been exported:"));
		assertTrue(running.toString(), running.getDouble("progress") >= 0.12 && running.getDouble("progress") <= 0.98);

		// The interrupt is a separate request of the same session and stops the export early; the
		// reader then drains what was written.
		admin.get("/ExportServlet?action=interrupt");
		int rows = 2;
		while (in.readLine() != null)
			rows++;
		// Two lines were already read, and the count must stop short of the header plus all 100000
		// rows.
		assertTrue("rows " + rows, rows > 2 && rows < 100001);
		JSONObject done = status();
		assertTrue(done.getBoolean("interrupted"));
		assertEquals("The file is written", done.getString("message"));
	}

	@Test
	public void aColumnTheUserMayNotReadIsMasked() throws Exception {
		TestServer.Client client = new TestServer.Client();
		// bob's own session: NOTE, which he may not read, comes out as -- in every row, the NULL
		// row included.
		client.call("UserManagerModule", "login", "bob", "pw");
		assertEquals("ID,NOTE,QTY\n1,--,12\n2,--,\n3,--,7\n",
				export(client, tableReport(client, "ID", "NOTE", "QTY"), "&delimiter=,"));
	}

	@Test
	public void theMaskStaysOnItsColumnNextToHiddenOnes() throws Exception {
		// Builds the report in process instead of over the servlet: ID and PRICE are hidden
		// through the client config, and QTY gets a sum.
		BusinessViewBO view = new BusinessViewBO();
		view.setDataSourceID("DS.export");
		SQLQuery query = view.createSQLQuery();
		StringBuilder config = new StringBuilder("{\"gridProp\":{\"fieldProps\":{");
		SubtotalSetting total = new SubtotalSetting();
		for (String c : new String[] { "ID", "NOTE", "QTY", "PRICE" }) {
			String id = query.createSelectField(F + c).getId();
			if (c.equals("ID") || c.equals("PRICE"))
				config.append('"').append(id).append("\":{\"visible\":false},");
			else if (c.equals("QTY"))
				total.getYAxis().add(new SubtotalFieldDefine(id, AggregateMethod.SUM));
		}
		SimpleReportBO report = new SimpleReportBO("REPORT.hidden");
		report.initFromBizView(view);
		report.setClientConfig(config.append("}}}").toString());
		report.setSubtotalSetting(total);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The export reads the current user from StateModule; it is put back to ADMIN in finally
		// because that state outlasts the test.
		StateModule.getInstance().setCurrentUser(bob);
		try {
			new CSVExport().export(request(Collections.singletonMap("delimiter", ",")), out, report);
		} finally {
			StateModule.getInstance().setCurrentUser(UserManagerModule.getInstance().getUserById("ADMIN"));
		}
		// Only the visible NOTE and QTY are written, and the mask stays on NOTE in each row and in
		// the total row, whose sum is 19.
		assertEquals("NOTE,QTY\n--,12\n--,\n--,7\n--,19\n", new String(out.toByteArray(), "GBK"));
	}

	/**
	 * A request with the parameters, and no attributes.
	 */
	private static HttpServletRequest request(final Map<String, String> params) {
		// getParameter answers from the map, so delimiter is the only option set; every other
		// method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(CSVExportTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getParameter") ? params.get(args[0]) : null;
					}
				});
	}
}
