package quararix.log;

/**
 * One SQL statement run on a data source, for the SQL log: where it ran, for whom and for what,
 * and how long it took.
 */
public class SQLLog {

	private final String dataSource;

	private final String resource;

	private final String user;

	private final String address;

	private final String sql;

	/**
	 * Only PreparedStatementWarp sets this (the setter is package-private), so -1 in a log line
	 * means the statement never ran through it.
	 */
	private long elapsed = -1;

	public SQLLog(String dataSource, String resource, String user, String address, String sql) {
		this.dataSource = dataSource;
		this.resource = resource;
		this.user = user;
		this.address = address;
		this.sql = sql;
	}

	public String getDataSource() {
		return dataSource;
	}

	public String getResource() {
		return resource;
	}

	public String getUser() {
		return user;
	}

	public String getAddress() {
		return address;
	}

	public String getSql() {
		return sql;
	}

	/**
	 * Milliseconds the statement ran, or -1 before it has.
	 */
	public long getElapsed() {
		return elapsed;
	}

	void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public String toString() {
		// E.g. "[ds1/res1] user=u1 from=h1 ms=12 sql=select 1". A null or empty resource drops the
		// "/res1" part.
		return "[" + dataSource + (resource == null || resource.length() == 0 ? "" : "/" + resource) + "] user="
				+ user + " from=" + address + " ms=" + elapsed + " sql=" + sql;
	}
}
