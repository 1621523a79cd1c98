package quararix.freequery.querydata.store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;

public class DBSQLResultStore extends SQLResultStore
{
	private final static Logger log = Logger.getLogger(DBSQLResultStore.class);
	
	private String keyIdentity;
	private static boolean hsqlUseFile;
		
	//用于数据表的id
	protected String dataTableId = "T"+SessionUUIDGenerator.getTempID(dataTableLongId);
	
	protected boolean tooMuchRows = false;
	
	private int startPage = -1;
	private int endPage=-1;
	
	/**
	 * 将数据集合装入到hsqldb中
	 */
	private PageRangeData insertIntoHsql(ResultSet dbRs,Connection memConn,int maxRows,int pageNum) throws SQLException, IOException
	{
		PreparedStatement memStat = null;
		try
		{
			ResultSetMetaData rsMeta = dbRs.getMetaData();
			BusinessViewBO view=getView();
			// Procedure views on these databases build the table without the result set metadata.
			if ((viewState.getDbType() == DBType.INFORMIX || viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84) && view.isProcedureView()) {
				initDataTable(memConn);
			} else {
				initDataTable(dbRs.getMetaData(),memConn);
			}
			// One placeholder per column, in column order. The trailing comma is replaced by the
			// closing parenthesis.
			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
			for (int i = 0; i < rsMeta.getColumnCount(); i++)
				memSQL.append("?,");
			memSQL.setCharAt(memSQL.length() - 1, ')');
			memStat = JdbcUtil.prepareStatement(memConn,memSQL.toString());
			String charset = (view.getDataSource() == null) ? null : view.getDataSource().getDbCharset();
			String tocharset = (view.getDataSource() == null) ? null : view.getDataSource().getDbToCharset();
			int rowsCount = 0;
			Integer query = (Integer)FrameworkConfiguration.getInstance().getLicenseMap().get(1802740079);
			int columnCount = rsMeta.getColumnCount();
			int maxCells = getMemedbMaxCells();
			while (dbRs.next() && rowsCount < maxRows)
			{
				// The limit is checked against the rows already counted times the column count
				// before the current row is written. With 10 columns and a limit of 1000, the
				// 101st counted row trips it.
				if(rowsCount * columnCount > maxCells){
					throw new QuararixException(FreeQueryErrorCode.RESULTSET_EXCEED_MAX_CELLS).setDetail(maxCells + "");
				}
				if(getBatchSize() > 0)
				{
					rowsCount++;
					// In batch mode pending rows are flushed every getBatchSize() rows so the
					// batch does not grow without bound; the current row is added only after its
					// columns are bound.
					if(rowsCount % getBatchSize() == 0)
					{
						PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
					}
				}
				for (int i = 1; i <= rsMeta.getColumnCount(); i++)
				{
					int types = rsMeta.getColumnType(i);
					// These databases report boolean columns as BIT. Mapping them to BOOLEAN sends
					// them to the default string branch instead of reading them as integers.
					if ((viewState.getDbType() == DBType.KINGBASEANALYTICS || viewState.getDbType() == DBType.POSTGRESQL || viewState.getDbType() == DBType.GREENPLUM) && types == Types.BIT)
					{
						types = Types.BOOLEAN;
					}
					switch (types) {
					case Types.BIT:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						int intValue = dbRs.getInt(i);
						// wasNull must follow the getter, because getInt returns 0 for SQL NULL
						// and a real 0 would be lost otherwise.
						if (dbRs.wasNull())
							memStat.setNull(i, Types.INTEGER);
						else
							memStat.setInt(i, intValue);
						break;
					case Types.BIGINT:
						long longValue = dbRs.getLong(i);
						if (dbRs.wasNull())
							memStat.setNull(i, Types.BIGINT);
						else
							memStat.setLong(i, longValue);
						break;
					case Types.FLOAT:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.NUMERIC:
					case 101:
						int sqlType=rsMeta.getColumnType(i);
						// The type is read again from the metadata, so case 101 and FLOAT/DOUBLE
						// always take the double branch. With scale 0 and precision below 10,
						// every value is at most 999,999,999, which fits in an int (max
						// 2,147,483,647). Precision 10 might not fit.
						if((sqlType==Types.NUMERIC||sqlType==Types.DECIMAL)
								&& rsMeta.getScale(i) == 0 
								&& (rsMeta.getPrecision(i) > 0 && rsMeta.getPrecision(i)<10)
								&& ((viewState.getDbType() == DBType.TERADATA) || (viewState.getDbType() == DBType.TERADATA_V12) ||(viewState.getDbType() == DBType.ORACLE) || (viewState.getDbType() == DBType.ORACLE_OCI))
							 ){
							//TERADATA和ORACLE下小数位为0且精度小于10的NUMERIC/DECIMAL字段按整数处理
							intValue = dbRs.getInt(i);
							if (dbRs.wasNull())
								memStat.setNull(i, Types.INTEGER);
							else
								memStat.setInt(i, intValue);
						}else{
							double doubleValue = getDoubleValue(viewState.getDbType(),dbRs, i);
							if (dbRs.wasNull())
								memStat.setNull(i,Types.DOUBLE);
							else
								memStat.setDouble(i, doubleValue);
						}
						break;
					case Types.REAL:
						float floatValue = dbRs.getFloat(i);
						if (dbRs.wasNull())
							memStat.setNull(i, Types.FLOAT);
						else
							memStat.setFloat(i, floatValue);
						break;
					case Types.NVARCHAR:
					case Types.CHAR:
					case Types.VARCHAR:
							String oldStr = dbRs.getString(i);
							String newStr = oldStr;
							newStr = StringUtil.changeCharsetFromTo(oldStr, charset,tocharset);
							memStat.setString(i, newStr);
							break;
					case Types.LONGVARCHAR:
						// Each database family returns long text in its own form: as a plain
						// string, as a character stream, or as a Clob.
						if (getBusinessViewState().getDbType() == DBType.KINGBASE ||
								getBusinessViewState().getDbType() == DBType.INFORMIX || 
								getBusinessViewState().getDbType() == DBType.VERTICA ||
								getBusinessViewState().getDbType() == DBType.ORACLE ||
								getBusinessViewState().getDbType() == DBType.ORACLE_OCI ) {
							String oldLongVarChar = dbRs.getString(i);
							String newoldLongVarChar = oldLongVarChar;
							newStr = StringUtil.changeCharsetFromTo(oldLongVarChar, charset,tocharset);
							memStat.setString(i, newoldLongVarChar);
						} else if (viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84 || viewState.getDbType() == DBType.HANA) {
							Reader r = dbRs.getCharacterStream(i);
							if (r == null)
								memStat.setNull(i, Types.CLOB);
							else
								memStat.setClob(i, r);
						} else {
							Clob clob = dbRs.getClob(i);
							if (clob == null)
								memStat.setNull(i, Types.LONGVARCHAR);
							else
								memStat.setClob(i, clob);
						}
						break;
					case java.sql.Types.BLOB:
					case java.sql.Types.BINARY:
					case java.sql.Types.VARBINARY:
					case java.sql.Types.LONGVARBINARY:
					{
						byte[] bs = null;
						if (viewState.getDbType() == DBType.PRESTO) {
							bs = dbRs.getBytes(i);
						} else {
							InputStream input = dbRs.getBinaryStream(i);
							// For NULL the original column type is used, so the null keeps its
							// binary type.
							if (input == null)
								memStat.setNull(i, rsMeta.getColumnType(i));
							else
							{
								BufferedInputStream in = new BufferedInputStream(input);
								ByteArrayOutputStream bo = new ByteArrayOutputStream();
								BufferedOutputStream bos = new BufferedOutputStream(bo);
								int readed = 0;
								byte[] tmpBytes = new byte[1024];
								while ((readed = in.read(tmpBytes)) != -1)
								{
									bos.write(tmpBytes, 0, readed);
								}
								in.close();
								bos.close();
								bs = bo.toByteArray();
							}
						}
						// On PRESTO getBytes may return null, and that value is passed to setBytes
						// as it is.
						memStat.setBytes(i, bs);
					}
						break;
					case Types.CLOB:
						if (viewState.getDbType() == DBType.GBASE8T || viewState.getDbType() == DBType.GBASE8S_V84
								|| viewState.getDbType() == DBType.HANA) {
							Reader r = dbRs.getCharacterStream(i);
							if (r == null)
								memStat.setNull(i, Types.CLOB);
							else
								memStat.setClob(i, r);
						} else {
							Clob clob = dbRs.getClob(i);
							if (clob == null)
								memStat.setNull(i, Types.LONGVARCHAR);
							else
								memStat.setClob(i, clob);
						}
						break;
					// An Oracle DATE holds a time of day, which setDate would drop.
					case Types.DATE:
						if(getBusinessViewState().getDbType() == DBType.ORACLE)
							memStat.setTimestamp(i, dbRs.getTimestamp(i));
						else
							memStat.setDate(i, dbRs.getDate(i));
						break;
					case Types.TIME:
						memStat.setTime(i, dbRs.getTime(i));
						break;
					case Types.TIMESTAMP:
						memStat.setTimestamp(i, dbRs.getTimestamp(i));
						break;	
					default:
						// A value that cannot be read as a string is stored as an empty string, so
						// one bad column does not stop the load.
						String value = "";
						try{
							value = dbRs.getString(i);
						}catch (Exception e){
							// 取值失败时按空字符串写入
						}
						memStat.setString(i, value);
					}
				}
				if(getBatchSize() > 0)
					memStat.addBatch();
				else
					PreparedStatementWarp.executeUpdate(memStat,DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}
			// The count of rows read is kept on the store for later use.
			this.rowsCount = rowsCount;
			log.debug("query result rows: "  + rowsCount);
			// On Informix the result is always marked as possibly having more rows.
			if (viewState.getDbType() == DBType.INFORMIX)
			{
				tooMuchRows = true;
			}

			// endPage实际是最后一页的下一页
			endPage = startPage + rowsCount / viewState.getRowsPerPage();

			// Fewer rows than maxRows means the source ran out, so the partial last page still
			// counts; at exactly maxRows the end is left on a page boundary.
			if (rowsCount < maxRows)
				endPage++;
			// Keeps the range from being empty, for example when maxRows rows fill less than one
			// page.
			if (endPage == startPage)
				endPage++;

			PageRangeData range = new PageRangeData(startPage, endPage,tooMuchRows);

			// The range is registered under keyIdentity only when HSQLDB is file-backed, so later
			// page requests can find it.
			if (hsqlUseFile)
			{
				range.setOutputFields(viewState.getOutputFields());
				HSQLDBFileManager.getInstance().putPageRange(keyIdentity,
						range);
			}

			// Rows left over after the last full batch are written here. If no row was counted,
			// nothing was added to the batch.
			if (getBatchSize() > 0 && rowsCount > 0)
			{
				// 执行剩余的批处理
				PreparedStatementWarp.executeBatch(memStat,DBSQLUtil.createSQLLog(bizViewId, FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}

			// 当前页数为0表示只获取第一页，所以只要当前提取的记录数小于给定的MAX，就说明结果
			// 已经被全部提取了
			if (pageNum == 0 && rowsCount < maxRows)
			{
				range.setRowsCount(rowsCount);
			} else
			{
				// 可能还有更多记录
				tooMuchRows = true;
				range.setTooMuchRows(true);

				if (dataRows >= 0)
				{
					range.setRowsCount(dataRows);
				}
				// 总行数未知，按最大值处理
				range.setRowsCount(Integer.MAX_VALUE);
			}
			return range;
		} finally
		{
			// Only the insert statement is closed here, including when the cell limit throws; dbRs
			// and memConn stay open for the caller.
			closeDBObject(null, memStat, null);
		}
	}

	private double getDoubleValue(DBType dbType, ResultSet dbRs, int i) throws SQLException {
		return SQLExecutor.getDoubleValue(dbType, dbRs, i);
	}

}
