package quararix.pool.hsqlcache;

/**
 * An HSQLDB file database of the file cache: its name and the path of its files (without the
 * extensions HSQLDB adds).
 */
public class HSQLDatabase {

	private final String databaseName;

	private final String path;

	public HSQLDatabase(String databaseName, String path) {
		this.databaseName = databaseName;
		this.path = path;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// E.g. "cache1 (data/cache1)". The path is shown without the extensions HSQLDB adds.
		return databaseName + " (" + path + ")";
	}
}
