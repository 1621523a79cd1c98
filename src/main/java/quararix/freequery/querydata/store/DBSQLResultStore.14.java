package quararix.freequery.querydata.store;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.InnerParamProxy;
import quararix.freequery.expression.ParamIgnoreAreaItem;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.metadata.SQLBuilder;
import quararix.freequery.metadata.WarningBO;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.QueryType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.repository.SystemConfig;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class DBSQLResultStore extends SQLResultStore {
	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);
	private static final Logger traceLog = Logger.getLogger("quararix.trace");

	private static boolean hsqlUseFile = false;
	private String keyIdentity;

	protected String dataTableId = 'T' + SessionUUIDGenerator.getTempID(dataTableLongId);
	protected boolean tooMuchRows;

	private int startPage = -1;
	private int endPage = -1;

	private int currentTotalRowsCount = Integer.MAX_VALUE;
	private static Hashtable<String, WeakReference> storeMap = new Hashtable();

	private void buildWarningSQL(StringBuilder sql, boolean isProcView,
			boolean isJavaView, WarningBO warn, List<IExpressionItem> items) {
		for (IExpressionItem item : items) {
			if (item == null) {
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL)
						.setDetail(warn.getName());
			} else if (item instanceof BusinessViewOutputFieldBO) {
				// 将字段转化为结果集中的位置
				BusinessViewOutputFieldBO field = (BusinessViewOutputFieldBO) item;
				String fieldId = field.getId();

				int index = -1;
				// The last matching output field wins; an unmatched id leaves index at -1 and
				// throws below.
				if (this.viewState.getOutputFields() != null && fieldId != null) {
					for (int i = 0; i < this.viewState.getOutputFields().size(); i++) {
						ReportField f = (ReportField) this.viewState.getOutputFields().get(i);
						if (fieldId.equals(f.getId())) {
							index = i;
						}
					}
				}
				if (index < 0) {
					throw new QuararixException(

					FreeQueryErrorCode.BUSINESSVIEW_WARN_REF_FIELD_NULL).setDetail(fieldId);
				}
				if (isProcView) {
					if ((this.viewState.getDbType() == DBType.INFORMIX) || (this.viewState.getDbType() == DBType.GBASE8T) || (this.viewState.getDbType() == DBType.GBASE8S_V84)) {
						sql.append(field.getName());
					} else
						sql.append("PROC_" + fieldId.substring(fieldId.lastIndexOf('.') + 1));
				} else if (isJavaView) {
					String colName = field.getName();
					// Must produce the same column name that initDataTable(List, Connection)
					// creates, "JAVA" + position + "_" + name with non-alphanumerics removed, e.g.
					// position 2 and "Sales Amt" give "JAVA2_SalesAmt".
					colName = "JAVA" + index + "_" + colName.replaceAll("[^a-zA-Z0-9]", "");
					sql.append(colName);
				} else {
					//用临时字段id，具有唯一性，多个[.]在mysql中不符合sql规范，并且也没法转化为字段
					if(field.getTempFieldId() != null){
						sql.append(SessionUUIDGenerator.buildFieldTempID(field.getTempFieldId()));
					}else{
						sql.append(field.getTempID());
					}
				}
			} else if ((item instanceof InnerParamProxy)) {
				SQLBuilder.setParametersValue((InnerParamProxy) item, viewState);
				sql.append(item.getSQLPart().getSqlStr());
			} else if ((item instanceof ParamIgnoreAreaItem)) {
				SQLBuilder.setParametersValue((ParamIgnoreAreaItem) item, viewState);
				ParamIgnoreAreaItem ignore = (ParamIgnoreAreaItem) item;
				// Remembered so a failed nested build can be rolled back to this point.
				int len = sql.length();
				try {
					buildWarningSQL(sql, isProcView, isJavaView, warn, ignore.getExpression()
							.getExpressionItems());
				} catch (QuararixException e) {
					// A parameter with no value inside an ignore area drops the whole area: the
					// builder is cut back to its length before the area and replaced by an
					// always-true predicate. Any other error is rethrown.
					if (e.getErrorCode() == FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE) {
						sql.setLength(len);
						sql.append(" 1 = 1 ");
					} else {
						throw e;
					}
				}

			} else {
				sql.append(item.getSQLPart().getSqlStr());
			}
		}
	}

	private void ensureGridDataInMemDB(int pageNum) {
		// The cached range is half-open: startPage is included, endPage is not. Both start at -1,
		// so the first call always loads.
		if ((pageNum >= startPage) && (pageNum < endPage)) {
			return;
		}

		// 判断是否需要在缓存文件中查询结果集
		if ((hsqlUseFile) && (ensureInHsqlFile(pageNum)) && getView().isEnabledCache()) {
			return;
		}

		currentTotalRowsCount = executeInDatabase(pageNum);
	}

	private boolean ensureInHsqlFile(int pageNum) {
		List pageRange = HSQLDBFileManager.getInstance().getPageRange(keyIdentity);
		if ((pageRange != null) && (pageRange.size() > 0)) {
			for (int i = 0; i < pageRange.size(); i++) {
				PageRangeData range = (PageRangeData) pageRange.get(i);

				// Uses the same half-open page test as ensureGridDataInMemDB.
				if ((pageNum >= range.getStartPage()) && (pageNum < range.getEndPage())) {
					this.startPage = range.getStartPage();
					this.endPage = range.getEndPage();
					this.currentTotalRowsCount = range.getRowsCount();
					this.tooMuchRows = range.isTooMuchRows();
					// 如果是原SQL，pageRangeData中的columnname是临时表中的，rawsql做特殊处理一下
					if (getBusinessViewState().isRawSQL()) {
						List<ReportField> outputFields = range.getOutputFields();
						if (outputFields != null && outputFields.size() > 0) {
							ReportField reportField = outputFields.get(0);
							String id = reportField.getId();
							AbstractFieldBO fieldBO = null;
							try {
								fieldBO = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
								if (fieldBO != null) {
									List<ReportField> originOutputFields = getBusinessViewState().getOutputFields();
									// The view state's output field list is replaced in place, so
									// holders of that list see the columns stored with the cached
									// range.
									originOutputFields.clear();
									originOutputFields.addAll(outputFields);
								}
							} catch (QuararixException e) {
								log.warn(e.getMessage(), e);
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	protected Connection createConnection(){
		// Up to five attempts, each on a fresh uniquely named in-memory database. Failures are
		// only logged until the last one, then the pool error is thrown.
		for (int i = 0; i < 5; i++) {
			try {
				Class.forName("org.hsqldb.jdbcDriver");
				Properties prop = new Properties();
				// With shutdown=true HSQLDB closes the in-memory database when its last connection
				// closes, discarding its tables.
				prop.setProperty("shutdown", "true");
				String id = UUIDGenerator.generate();
				return DriverManager.getConnection("jdbc:hsqldb:mem:" + id, prop);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL);
	}

	/**
	 * 初始化数据表，该数据表用于存储正式的查询数据
	 * 
	 * @param memConn
	 * @throws SQLException
	 */
	private void initDataTable(Connection memConn) throws SQLException {
		Statement stat = memConn.createStatement();

		// The table is dropped first so a reload on the same connection replaces it instead of
		// failing on an existing name.
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');
		ProcedureQuery procQuery = (ProcedureQuery) getView().getMainQuery();

		BasicProcedure proc = (BasicProcedure) FreeQueryDAOFactory.getBasicProcedureDAO().load(
				procQuery.getProcedureId());
		for (BasicProcedureField field : proc.getFields()) {
			sql.append(field.getName());
			switch (field.getDataType()) {
			case INTEGER:
				sql.append(" integer,");
				break;
			case DOUBLE:
				sql.append(" double,");
				break;
			case STRING:
				sql.append(" varchar(2048),");
				break;
			case DATE:
				sql.append(" date,");
				break;
			case TIME:
				sql.append(" time,");
				break;
			case DATETIME:
				sql.append(" timestamp,");
				break;
			case ASCII:
				sql.append(" LONGVARCHAR,");
				break;
			case BINARY:
				sql.append(" LONGVARBINARY,");
				break;
			default:
				sql.append(" varchar(2048),");
			}
		}
		// The loop leaves a trailing comma after the last column definition; it is overwritten
		// with the closing parenthesis. With no fields the opening parenthesis itself is replaced,
		// giving an empty column list.
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.debug("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	protected void initDataTable(ResultSetMetaData meta, Connection memConn) throws SQLException {
		Statement stat = memConn.createStatement();
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');

		boolean isProc = getView().getMainQuery().getQueryType() == QueryType.PROC;
		Set<String> columnNames = new HashSet<String>();

		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String columnName = (isProc) ? meta.getColumnName(i) : meta.getColumnLabel(i);

			if (StringUtil.isNullOrEmpty(columnName))
				columnName = meta.getColumnName(i);
			// 原sql应特殊处理，columnLabel会有特殊字符
			CatalogElementType queryType = this.getView().getQueryType();
			if (queryType == CatalogElementType.RAWSQL_BUSINESS_VIEW) {
				// Raw SQL labels may hold characters outside the letter and digit set; after
				// stripping, the ordinal keeps names distinct, e.g. label "a-b" at column 3
				// becomes "RAW_ab_3".
				columnName = columnName.replaceAll("[^a-zA-Z0-9]", "");
				columnName = "RAW_" + columnName + "_" + i;
			} else if (isProc) {
				// Procedure columns keep letters, digits and CJK characters in the range 一 to 龥;
				// every other character is removed before the "PROC_" prefix is added.
				columnName = ("PROC_" + columnName.replaceAll("[^a-zA-Z0-9一-龥]", ""));
			}
			int suffix = 0;
			String originalColumnName = columnName;
			// Set.add returns false for a name already used, so clashes get "__DUPLICATE__0",
			// "__DUPLICATE__1" and so on appended to the base name, e.g. "PROC_A",
			// "PROC_A__DUPLICATE__0".
			while (!columnNames.add(columnName)) {
				columnName = originalColumnName + "__DUPLICATE__" + suffix++;
			}
			sql.append(columnName);
			switch (meta.getColumnType(i)) {
			case 2004:
			case -4:
			case -3:
			case -2:
				sql.append(" LONGVARBINARY,");
				break;
			case -5:
				sql.append(" BIGINT,");
				break;
			case -1:
			case 2005:
				sql.append(" LONGVARCHAR,");
				break;
			case -9:
			case 1:
			case 12:
				int columnDisplaySize = meta.getColumnDisplaySize(i);
				// Character columns whose display size exceeds 2048 are widened to LONGVARCHAR so
				// values longer than the varchar limit still fit.
				if (columnDisplaySize > 2048) {
					sql.append(" LONGVARCHAR ,");
				} else {
					sql.append(" varchar(2048),");
				}
				break;
			case 92:
				sql.append(" time,");
				break;
			case 91:
				// For Oracle a DATE column also carries a time of day, so it is stored as
				// timestamp to keep it.
				if (getBusinessViewState().getDbType() == DBType.ORACLE) {
					sql.append(" timestamp,");
				} else {
					sql.append(" date,");
				}
				break;
			case 93:
				sql.append(" timestamp,");
				break;
			case -6://tinyint
			case 4://integer
			case 5://smallint
				sql.append(" integer,");
				break;
			case 8:
            case 6:
            case 3:
            case 2:
            	int sqlType = meta.getColumnType(i) ;
            	
            	/**
            	 * Teradata和Oracle中小数位为0、精度小于10的DECIMAL/NUMERIC按整型存储
            	 */
            	if((sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) 
            			&& meta.getScale(i) == 0
            			&& (meta.getPrecision(i) > 0 && meta.getPrecision(i) < 10)
            			&& (
            					(this.viewState.getDbType() == DBType.TERADATA || 
            							 this.viewState.getDbType() == DBType.TERADATA_V12)
            					||(this.viewState.getDbType() == DBType.ORACLE 
            						|| this.viewState.getDbType() == DBType.ORACLE_OCI))){
            		sql.append(" integer,");
            	}else{
					sql.append(" double,");
            	}
				break;
			case 7:
				sql.append(" float,");
				break;
			default:
				sql.append(" varchar(2048),");
			}

		}
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.trace("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	protected void initDataTable(List<ReportField> fields, Connection memConn) throws SQLException {
		Statement stat = memConn.createStatement();
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(), "drop table if exists " + dataTableId));

		StringBuilder sql = new StringBuilder();
		sql.append('(');

		for (int i = 0; i < fields.size(); i++) {
			ReportField field = (ReportField) fields.get(i);
			// Fields with no business view field add no column, but the index i still advances, so
			// column numbers follow positions in the list, not positions in the table.
			if (field.getBusinessViewField() != null) {
				String columnName = field.getBusinessViewField().getName();
				if (StringUtil.isNullOrEmpty(columnName))
					columnName = field.getBusinessViewField().getName();
				columnName = "JAVA" + i + "_" + columnName.replaceAll("[^a-zA-Z0-9]", "");
				sql.append(columnName);
				switch (field.getDataType()) {
				case INTEGER:
					sql.append(" integer,");
					break;
				case DOUBLE:
					sql.append(" double,");
					break;
				case STRING:
					sql.append(" varchar(2048),");
					break;
				case DATE:
					sql.append(" date,");
					break;
				case TIME:
					sql.append(" time,");
					break;
				case DATETIME:
					sql.append(" timestamp,");
					break;
				case BINARY:
					sql.append(" LONGVARBINARY,");
					break;
				default:
					sql.append(" varchar(2048),");
				}
			}
		}
		sql.setCharAt(sql.length() - 1, ')');
		traceLog.trace("initDataTable: " + sql.toString());
		PreparedStatementWarp.executeUpdate(stat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule
				.getInstance().getStateModule(),
				"create table " + dataTableId + sql.toString()));
		stat.close();
	}

	private Connection memConnection = null;

	static {
		// Read once when the class loads; changing the setting afterwards has no effect until the
		// class is loaded again.
		SystemConfig config = SystemConfigService.getInstance().getSystemConfig(
				"HSQL_EnableHqlFileCache");
		if ((config != null) && ("true".equals(config.getValue()))) {
			hsqlUseFile = true;
		}
	}

	protected Connection getCurrentConnection() {
		// In file-cache mode the connection comes from the file manager for this store's key and
		// current start page, and the in-memory connection is not used.
		if (hsqlUseFile) {
			return HSQLDBFileManager.getInstance().getConnection(keyIdentity, this, this.startPage);
		}
		if (this.memConnection == null) {
			this.memConnection = createConnection();
		} else {
			// Starts as true so that an isClosed failure causes a new connection to be created.
			boolean connClosed = true;
			try{
				connClosed = this.memConnection.isClosed();
			}catch(SQLException e){
				//无法判断时按已关闭处理，重新创建连接
			}
			if (connClosed) {
				this.memConnection = createConnection();
			}
		}
		return this.memConnection;
	}

	protected Connection getJavaDataConnection() {
		if (hsqlUseFile) {
			// Java view data uses its own key, and page 0, so it is kept apart from the paged
			// result data under the same identity.
			return HSQLDBFileManager.getInstance().getConnection(keyIdentity + "JAVAQueryData",
					this, 0);
		}
		return getCurrentConnection();
	}

	public int getBatchSize() {
		return 25;
	}
}
