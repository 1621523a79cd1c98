package quararix.presto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;

/**
 * The catalogs of the Presto coordinator behind the union data source (DS.QuararixUnionDB). Each
 * data source named "QuararixUnionDB.&lt;name&gt;" stands for the catalog &lt;name&gt; there,
 * made from the data source &lt;name&gt;. Catalogs are sent to the coordinator's catalog API:
 * POST &lt;address&gt;/v1/catalog with the catalog as JSON, DELETE
 * &lt;address&gt;/v1/catalog/&lt;name&gt;. The address is the system setting PRESTO_ADDRESS (e.g.
 * http://localhost:18080) or, without it, the host and port of the union data source's JDBC URL.
 */
public class PrestoHttpUtil {

	public static final String PRESTO_ADDRESS = "PRESTO_ADDRESS";

	private static final String UNION_DB = "QuararixUnionDB";

	/**
	 * A union data source still carrying this template URL counts as having no address.
	 */
	private static final String PLACEHOLDER_URL = "jdbc:presto://<servername>:38080/<database>";

	private static final Pattern THRIFT = Pattern.compile("thrift://[^\\s\"',;]+");

	private static final Logger log = Logger.getLogger(PrestoHttpUtil.class);

	/**
	 * Volatile so every thread sees a reload. A null is not kept, so the lookup is tried again on
	 * the next call.
	 */
	private static volatile String address;

	public static boolean isPrestoCatalogDatasource(String dsId) {
		// "DS.QuararixUnionDB.sales" is a catalog, but "DS.QuararixUnionDB" is not, because the
		// trailing dot is needed.
		return dsId != null && dsId.startsWith("DS." + UNION_DB + ".");
	}

	/**
	 * The catalog of a union data source name: "QuararixUnionDB.sales" gives "sales"; other names
	 * stay as they are.
	 */
	public static String getCatalogName(String dsName) {
		// Skips the prefix together with its dot, the first 16 characters.
		return dsName != null && dsName.startsWith(UNION_DB + ".") ? dsName.substring(UNION_DB.length() + 1) : dsName;
	}

	public static boolean isHadoopHive(DBType type) {
		return type == DBType.HADOOP_HIVE;
	}

	/**
	 * Whether the data source names a Hive metastore (a thrift:// address) in its extended
	 * properties.
	 */
	public static boolean hasThrift(DataSource ds) {
		return getThriftUri(ds) != null;
	}

	public static String getThriftUri(DataSource ds) {
		// Only the first thrift address in the extended properties is used.
		if (ds == null || ds.getExtendProp() == null)
			return null;
		Matcher m = THRIFT.matcher(ds.getExtendProp());
		return m.find() ? m.group() : null;
	}

	/**
	 * The JSON text of a catalog bean.
	 */
	public static String toJson(Object catalog) {
		return JSONObject.fromBean(catalog).toString();
	}

	public static void addCatalog(String catalogJson) {
		int status = request("POST", "/v1/catalog", catalogJson);
		// Any 2xx status is taken as accepted.
		if (status / 100 != 2)
			throw new QuararixException(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR)
					.setDetail("Presto refused the catalog (HTTP " + status + "): " + catalogJson);
	}

	/**
	 * Drops the catalog; one the coordinator does not have is no error.
	 */
	public static void deleteCatalog(String catalogName) {
		// Encoded, so a name with spaces or slashes stays one path segment.
		int status = request("DELETE", "/v1/catalog/" + URLEncoder.encode(catalogName, StandardCharsets.UTF_8), null);
		// A 404 means the coordinator has no such catalog, which is the wanted end state.
		if (status / 100 != 2 && status != 404)
			throw new QuararixException(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR)
					.setDetail("Presto did not drop the catalog " + catalogName + " (HTTP " + status + ")");
	}

	/**
	 * Looks the coordinator's address up anew, after the setting or the union data source
	 * changed.
	 */
	public static void reloadPrestoDriverUri() {
		address = lookUpAddress();
		log.info("Presto catalog API: " + address);
	}

	private static String address() {
		String a = address;
		// Two threads may both look the address up at once; each stores the value it found.
		if (a == null)
			address = a = lookUpAddress();
		if (a == null)
			throw new QuararixException(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR)
					.setDetail("No Presto address: set the system setting " + PRESTO_ADDRESS);
		return a;
	}

	private static String lookUpAddress() {
		String a = FreeQueryModule.getInstance().getSystemConfigService().getValue(PRESTO_ADDRESS);
		if (a != null && a.trim().length() > 0)
			return a.trim().replaceAll("/+$", "");
		DataSource union = FreeQueryDAOFactory.getDataSourceDAO().load("DS." + UNION_DB);
		if (union == null || union.getUrl() == null || PLACEHOLDER_URL.equals(union.getUrl()))
			return null;
		Matcher m = Pattern.compile("^jdbc:presto://([^/?;]+)").matcher(union.getUrl());
		return m.find() ? "http://" + m.group(1) : null;
	}

	private static int request(String method, String path, String body) {
		String url = address() + path;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Connecting may take 10 seconds and reading the answer 60, so a coordinator that does
			// not answer fails the call instead of blocking it.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// For statuses of 400 and above getInputStream throws, so the error body comes from
			// getErrorStream, which may be null.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// The answer is read to its end for the debug log, which also lets
				// HttpURLConnection reuse the connection.
				for (int n; (n = in.read(buf)) > 0;)
					answer.write(buf, 0, n);
				in.close();
				log.debug(method + " " + url + ": " + status + " " + answer.toString("UTF-8"));
			}
			return status;
		} catch (IOException e) {
			// Any I/O failure, refused connections included, becomes the same connection error as
			// a refused catalog.
			throw new QuararixException(FreeQueryErrorCode.META_TEST_CONNECTION_ERROR, e)
					.setDetail(method + " " + url + ": " + e.getMessage());
		}
	}
}
