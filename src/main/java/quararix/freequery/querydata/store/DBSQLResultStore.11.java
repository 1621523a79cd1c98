package quararix.freequery.querydata.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.hibernate.dialect.DB2400Dialect;
import quararix.config.ISystemConfig;
import quararix.freequery.basicdata.AliyunAnalyticDBHelper;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SysParams;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;

/**
 * Runs a view's SQL against its data source, fetching one page by rewriting the SQL with the
 * dialect's row-limit syntax or, where none is used, by capping rows and skipping forward through
 * the result set.
 */
public class DBSQLResultStore extends SQLResultStore {
	private boolean isWriteSQLExecuteLog = false;

	// Runs the query for the view's database type with paging applied, then logs the run time.
	private ResultSet runSQL(Connection dbConn, String sql, int pageNum,
			int maxRows) throws SQLException {
		PreparedStatement dbPrep = null;
		ResultSet dbRs = null;
		long startTime = System.currentTimeMillis();
		// The repository connection is committed before the possibly long query starts.
		commitRepoConnection();
		switch (viewState.getDbType()) {
		case MSSQL: {
			sql = SQLLimits.sqlserverLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			// Registers a task whose cancel action stops this statement, so a running query can be
			// aborted from outside; a failure to cancel is ignored.
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			// Recorded as the running statement before it executes, so it can be found while the
			// query is in progress.
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case ORACLE: {
			sql = SQLLimits.oracleLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case DB2:
		case DB2_V9: {
			// The first page binds only the row count; later pages bind a start and an end row,
			// e.g. 40 and 60 for page 2 with 20 rows per page and maxRows 20.
			if(pageNum == 0) {
				sql = SQLLimits.db2Limit(sql,false);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, maxRows);
			}else {
				sql = SQLLimits.db2Limit(sql,true);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, getRowsPerPage() * pageNum);
				dbPrep.setInt(2, getRowsPerPage() * pageNum + maxRows);
			}
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case DB2_400: {
			if(pageNum == 0) {
				sql = new DB2400Dialect().getLimitString(sql,false);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, maxRows);
			}else {
				sql = new DB2400Dialect().getLimitString(sql,true);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				setRunningStat(dbPrep);
				dbPrep.setInt(1, getRowsPerPage() * pageNum);
				dbPrep.setInt(2, getRowsPerPage() * pageNum + maxRows);
			}
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case KYLIN:
		case HANA:
		case POSTGRESQL:
		case GREENPLUM:
		case VERTICA:
		case DAMENG:
		case DAMENG_V6: {
			sql = SQLLimits.postgreSQLLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			// Reads the metadata right after executing; the value is not kept.
			dbRs.getMetaData();
			break;
		}
		case PRESTO:
		case ALIYUN_MAX_COMPUTE: {
			
			// The limit wrapper here is given an ORDER BY list: the view's order-by fields or,
			// with none, every output field, each reduced to the text after " as " so the alias is
			// used.
			StringBuffer sb = new StringBuffer();
			List<OrderBy> orderBys = viewState.getOrderBys();
			if (orderBys.size() > 0) {
				for (OrderBy orderBy : orderBys) {
					String fieldId = orderBy.getFieldId();
					if (fieldId == null) {
						continue;
					}
					AbstractFieldBO fieldBO = MetaDataRuntimeContext
							.getInstance().searchAbstractFieldBO(fieldId);
					if (fieldBO == null) {
						continue;
					}
					String sqlPart = fieldBO.getSelectSqlPart().getSqlStr();
					// Only the first " as " is searched, so an expression whose own text holds "
					// as " is cut at that point.
					if (sqlPart.indexOf(" as ") != -1) {
						sqlPart = sqlPart.substring(sqlPart.indexOf("" + " as ") + " as ".length());
					}
					sb.append(sqlPart).append(
							" ").append(orderBy.getOrderByType()).append(",");
				}
			} else {
				for (ReportField rf : viewState.getOutputFields()) {
					String fieldId = rf.getId();
					if (fieldId == null) {
						continue;
					}
					AbstractFieldBO fieldBO = MetaDataRuntimeContext
							.getInstance().searchAbstractFieldBO(fieldId);
					if (fieldBO == null) {
						continue;
					}
					String sqlPart = fieldBO.getSelectSqlPart().getSqlStr();
					if (sqlPart.indexOf(" as ") != -1) {
						sb.append(sqlPart.substring(sqlPart.indexOf("" + " as ") + " as ".length())).append(",");
					} else {
						sb.append(sqlPart).append(",");
					}
				}
			}
			// Drops the trailing comma left by the loop; an empty list stays empty.
			if ((sb.length()) > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sql = SQLLimits.prestoLimit(sql, getRowsPerPage() * pageNum,
					maxRows, sb.toString());
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case INFORMIX: {
			if(pageNum == 0) {
				// The SQL may hold several statements split on ";"; all but the last are run for
				// their side effects and any result set they yield is closed, and only the last
				// one's rows are returned.
				List<String> str = StringUtil.split(sql, ";");
				int len = str.size()-1;
				for(int i = 0;i < len;i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
					boolean hasRs = PreparedStatementWarp.execute(dbPrep,
							DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
									.getStateModule(), str.get(i)));
					if (hasRs) {
						ResultSet tmpRs = dbPrep.getResultSet();
						tmpRs.close();
					}
					dbPrep.close();
				}
				String tmpSQL = str.get(str.size()-1);
				dbPrep = JdbcUtil.prepareStatement(dbConn, tmpSQL);
				final Statement cancelStat = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", tmpSQL, new Runnable() {
					public void run() {
						try {
							cancelStat.cancel();
						} catch (SQLException e) {
						}
					}
				});
				dbPrep.setMaxRows(maxRows);
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
								.getStateModule(), tmpSQL));
			}else {
				List<String> str = StringUtil.split(sql, ";");
				int len = str.size()-1;
				for(int i = 0;i < len;i++) {
					dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(i));
					final Statement cancelStat = dbPrep;
					QuararixTaskHelper.startTask("Execute SQL", str.get(i),
							new Runnable() {
								public void run() {
									try {
										cancelStat.cancel();
									} catch (SQLException e) {
									}
								}
							});
					boolean hasRs = PreparedStatementWarp.execute(dbPrep,
							DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
									.getStateModule(), str.get(i)));
					if (hasRs) {
						ResultSet tmpRs = dbPrep.getResultSet();
						tmpRs.close();
					}
					dbPrep.close();
				}
				
				dbPrep = JdbcUtil.prepareStatement(dbConn, str.get(str.size()-1), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				final Statement cancelStat = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", str.get(str.size()-1),
						new Runnable() {
							public void run() {
								try {
									cancelStat.cancel();
								} catch (SQLException e) {
								}
							}
						});
				setRunningStat(dbPrep);
				// The cap covers the skipped rows plus the page plus one extra row; with 20 rows
				// per page, page 2 and maxRows 20 the cap is 20 + 40 + 1 = 61.
				dbPrep.setMaxRows(maxRows + getRowsPerPage() * pageNum + 1);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), str.get(str.size()-1)));
				// absolute() needs the scroll-insensitive statement prepared above; it leaves the
				// cursor on row 40 of that example, so the caller's next() lands on the first row
				// of the page.
				dbRs.absolute(getRowsPerPage() * pageNum);
			}
			break;
		}
		case TIMESTEN: {
			sql = SQLLimits.timesTenLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case GBASE8T: {
			sql = SQLLimits.gbaseLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case MYSQL:
		case INFOBRIGHT:
		case GBASE:
		case GBASE8S_V84:
		case XINGHUAN:
		case HADOOP_HIVE:
		case CLICK_HOUSE: {
			// Hive and Xinghuan skip the limit when all rows are requested
			if (maxRows !=  Integer.MAX_VALUE || ((viewState.getDbType() != DBType.HADOOP_HIVE) && (viewState.getDbType() != DBType.XINGHUAN))) {
				  sql = SQLLimits.mysqlLimit(sql, getRowsPerPage() * pageNum, maxRows);
			}
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);

			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(dbPrep,  DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule.getInstance()
							.getStateModule(), sql));
			break;
		}
		case ALIYUN_ANALYTIC_DB: {
			sql = SQLLimits.onlySupportLimit(sql, getRowsPerPage() * pageNum, maxRows);
			DataSource ds = this.getView().getDataSource();
			// The engine hint is chosen from the data source URL after the limit is applied, so it
			// wraps the limited SQL.
			sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = dbPrep.executeQuery();
			int index = 0;
			int to = getRowsPerPage() * pageNum;
			while (++index <= to && dbRs.next());
			break;
		}
		case IMPALA: {
			String orderField = null;
			// With no order-by, the first output field's SQL is used as the sort key; this assumes
			// at least one output field exists.
			if (viewState.getOrderBys().size() == 0) {// 如果orderBy列表为空,取所选择输出字段的第1个字段作为order by
				String firstFieldId = viewState.getOutputFields().get(0)
						.getId();
				orderField = MetaDataRuntimeContext.getInstance()
						.searchAbstractFieldBO(firstFieldId).getSQLPart()
						.getSqlStr();
			}

			sql = SQLLimits.impalaLimit(sql, getRowsPerPage() * pageNum,
					maxRows, orderField);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			break;
		}
		case SPARK_SQL: {
			sql = SQLLimits.sparkSQLLimit(sql, getRowsPerPage() * pageNum,
					maxRows);
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			int idx = 0;
			int offset = getRowsPerPage() * pageNum;
			while (++idx <= offset && dbRs.next())
				;
			break;
		}
		case TERADATA:
		case TERADATA_V12:{
			// SQL that already has a QUALIFY clause is not wrapped; it is capped with setMaxRows
			// and the earlier pages are skipped by hand.
			if (sql.toLowerCase().indexOf("qualify") < 0) {
				// Teradata bounds are one-based and inclusive: with 20 rows per page, page 2 and
				// maxRows 20 this asks for rows 41 to 60.
				sql = SQLLimits.teradataLimit(sql,
						getRowsPerPage() * pageNum + 1, getRowsPerPage()
								* pageNum + maxRows);
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				final Statement cancelStat2 = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
					public void run() {
						try {
							cancelStat2.cancel();
						} catch (SQLException e) {
						}
					}
				});
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), sql));
			} else {
				dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
				final Statement cancelStat2 = dbPrep;
				QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
					public void run() {
						try {
							cancelStat2.cancel();
						} catch (SQLException e) {
						}
					}
				});
				dbPrep.setMaxRows(maxRows);
				setRunningStat(dbPrep);
				dbRs = PreparedStatementWarp.executeQuery(
						dbPrep,
						DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
								.getInstance().getStateModule(), sql));
				int index = 0;
				int to = getRowsPerPage() * pageNum;
				while (++index <= to && dbRs.next());
			}
			break;
			}
		default: {
			dbPrep = JdbcUtil.prepareStatement(dbConn, sql);
			final Statement cancelStat = dbPrep;
			QuararixTaskHelper.startTask("Execute SQL", sql, new Runnable() {
				public void run() {
					try {
						cancelStat.cancel();
					} catch (SQLException e) {
					}
				}
			});
			int to = getRowsPerPage() * pageNum;
			// With caching on, the row cap comes from the MEMDB_MAXROW system setting, or 1000
			// when the setting is absent, replacing the caller's maxRows.
			if (this.getView().isEnabledCache()) {
				ISystemConfig config = FreeQueryModule.getInstance()
						.getSystemConfigService()
						.getSystemConfig(SysParams.MEMDB_MAXROW.name());
				maxRows = config == null ? 1000 : Integer.parseInt(config.getValue());
			}
			// The cap is never below one page of the view's rows.
			maxRows = Math.max(maxRows, viewState.getRowsPerPage());
			try {
				// Rows of earlier pages are still fetched and then skipped, so the cap must
				// include them; a driver that rejects setMaxRows just runs uncapped.
				dbPrep.setMaxRows(to + maxRows);
			} catch (SQLException e) {
			}
			setRunningStat(dbPrep);
			dbRs = PreparedStatementWarp.executeQuery(
					dbPrep,
					DBSQLUtil.createSQLLog(this.getView(), FreeQueryModule
							.getInstance().getStateModule(), sql));
			int index = 0;
			to = getRowsPerPage() * pageNum;
			while (++index <= to && dbRs.next());
			break;
		}
		}
		// Time covers the repository commit, SQL rewrite, execution and any row skipping, not only
		// the query itself.
		long runningTime = System.currentTimeMillis() - startTime;
		JdbcUtil.logSqlInfo("executeQuery: " + runningTime + "ms. --> " + sql);
		// Off by default; the flag is not changed anywhere else in this class.
		if (isWriteSQLExecuteLog)
			writeSQLExecuteLog(runningTime, sql);
		return dbRs;
	}

}
