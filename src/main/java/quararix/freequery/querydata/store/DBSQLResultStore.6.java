package quararix.freequery.querydata.store;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.SimpleJavaQueryDataCalcFieldEvaluator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.IField;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.SysParams;
import quararix.log.PreparedStatementWarp;
import net.sf.json.JSONArray;
import quararix.oltp.FreeQueryModule;
import quararix.pool.hsqlcache.HSQLDBFileManager;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class DBSQLResultStore extends SQLResultStore
{
		/**
	 * 从 Java 查询中取数据
	 * @param pageNum 分页查询的页码
	 * @return 查询的记录数
	 */
	private int executeInJavaQuery(int pageNum)
	{
		JavaQuery javaQuery = (JavaQuery) getView().getMainQuery();

		startPage = pageNum;
		
		IJavaQueryData javaQueryData = null;
		Connection memConn = null;
		PreparedStatement memStat = null;

		try
		{
			javaQuery.initJavaQueryData();

			javaQueryData = javaQuery.getJavaQueryData();
			
			//设置计算字段
			if (javaQueryData instanceof IJavaQueryData.ICalculateFieldSupport)
			{
				// A query may support only one kind of calculated field: either calculation inside
				// the query data or the simple evaluation done after fetching.
				if (javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport)
					throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT);

				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO)
					{
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						((IJavaQueryData.ICalculateFieldSupport) javaQueryData).addCalcField(refField.getName(), exp);
					}
				}
			}			

			//设置过滤条件
			if (javaQueryData instanceof IJavaQueryData.IWhereSupport)
			{
				((IJavaQueryData.IWhereSupport) javaQueryData).setWhereExpression(javaQuery.getTheWhere());
			}

			//设置排序
			if (javaQueryData instanceof IJavaQueryData.IOrderSupport)
			{
				Map<String, String> orderBys = new LinkedHashMap<String, String>();
				for (OrderBy orderBy : viewState.getOrderBys())
				{
					for (ReportField field : viewState.getOutputFields())
					{
						BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
						if (bvField == null || !bvField.getId().equals(orderBy.getFieldId()))
							continue;

						AbstractFieldBO refField = bvField.getReferencedField();
						orderBys.put(refField.getName(), orderBy.getOrderByType());
						break;
					}
				}

				((IJavaQueryData.IOrderSupport) javaQueryData).setOrderBy(orderBys);
			}

			//设置分组聚合
			if (javaQueryData instanceof IJavaQueryData.IAggregateSupport)
			{
				Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();
				Set<String> fields = new HashSet<String>();
				// Output fields not shown in the view are collected here so they can be counted
				// once aggregation is active.
				List<? extends IField> outfields = javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport ? ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getSelectedFields() : javaQueryData.getOutputFields();
				if(outfields == null)
					outfields = new ArrayList<IField>();
						
				for(IField f: outfields)
					fields.add(f.getName());
				
				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					fields.remove(refField.getName());
					
					if (field.getAggregateMethod() != AggregateMethod.NULL)
						aggregate.put(refField.getName(), field.getAggregateMethod());
				}
				
				// Once any field is aggregated, every remaining query field that is not in the
				// view is counted, so no ungrouped column is left.
				if (aggregate.size() > 0)
				{
					for (String f : fields)
						aggregate.put(f, AggregateMethod.COUNT);
				}
				((IJavaQueryData.IAggregateSupport) javaQueryData).setAggregate(aggregate);
			}

			//设置参数值
			JavaQuery query  = (JavaQuery)getView().getMainQuery();
			for(OutputParameter outputParam : viewState.getOutputParameters())
			{
				// The first child holds the parameter key; a key starting with "APPARAM." is
				// looked up directly, any other key through the output parameter's own id.
				String key = (String)outputParam.getChildren().get(0);
				List<String> ids = query.getJavaQueryDefineParamIdByParamId(key);
				if(ids.size() == 0)continue;
				String id = ids.get(0);
				if(!key.startsWith("APPARAM."))
					key = outputParam.getId();
				
				ParamValue pv = viewState.getParamValues().get(key);
				if(pv instanceof StrValue)
				{
					String str = ((StrValue)pv).getValue();
					// Single quotes are removed from string parameter values before they reach the
					// query data.
					str = StringUtil.replace(str, "'", "");
					javaQueryData.setParameterValue(id, str,str);
				}
				else if(pv instanceof DateValue)
				{
					String str = ((DateValue)pv).getValue();
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof NumValue)
				{					
					String str = String.valueOf(((NumValue)pv).getValue());
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof MemberValue)
				{
					String str = ((MemberValue)pv).getValue();
					javaQueryData.setParameterValue(id,str,str);
				}else if(pv instanceof MemberSetValue)
				{
					List<String> list = ((MemberSetValue)pv).getValue();
					// Member sets are passed as a JSON array string.
					String value = JSONArray.fromCollection(list).toString();
					javaQueryData.setParameterValue(id, value, value);					
				}else if(pv instanceof MultiValue)
				{
					String value = ((MultiValue)pv).getValue();
					javaQueryData.setParameterValue(id, value, value);
				}
			}

			int maxRows = 0;
			// Simple data ignores paging and is fetched in full from row 0, to be stored and paged
			// later in the memory table.
			int fromRow = pageNum * viewState.getRowsPerPage();
			if (javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				// 非分页查询：一次取全部数据
				maxRows = Integer.MAX_VALUE;
				fromRow = 0;
			}
			else
			{
				// 分页查询：只取当前页
				maxRows = viewState.getRowsPerPage();
			}
			
			List<ReportField> fields = viewState.getOutputFields();					
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport)
				((IJavaQueryData.ICatalogFieldSupport) javaQueryData).setSelectedFields(fields);
			
			GridData gridData = javaQueryData.getGridData(fromRow, maxRows);	
			
			if (javaQueryData instanceof IJavaQueryData.ISimpleData ||
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				Connection conn = getJavaDataConnection();
				// With a file-backed HSQL cache the connection is shared, so recalculation holds
				// its lock.
				if(hsqlUseFile)
				{
					synchronized(conn)
					{
						recalculateGridData(gridData, javaQuery, javaQueryData, conn);
					}
				}
				else
					recalculateGridData(gridData, javaQuery, javaQueryData, conn);
				
				gridData.setOrderBys(viewState.getOrderBys());
				
				// 重置列头信息
				gridData.setHeaders(null);
				List<String> headers = new ArrayList<String>();
				for (ReportField f : viewState.getOutputFields())
					headers.add(f.getName());
				gridData.setStringHeaders(headers);
			}
            else
            {
    			List<List<CellData>> data = new ArrayList<List<CellData>>();
    			Map<Integer, Integer> columnMap = new HashMap<Integer, Integer>();
    			List<String> headers = new ArrayList<String>();
    			List<JavaQueryOutputField> jFields = javaQueryData.getOutputFields();
    			// Maps each view column to the query column of the same name; view columns with no
    			// match become null cells.
    			for (int i = 0; i < fields.size(); i++)
    				for (int j = 0; j < jFields.size(); j++)
    					if (StringUtil.equals(fields.get(i).getName(), jFields.get(j).getName()))
    					{
    						columnMap.put(i, j);
    						headers.add(fields.get(i).getName());
    						break;
    					}

    			ValueType[] dataTypes = new ValueType[fields.size()];
    			String [] formats = new String[dataTypes.length];
    			for (int i = 0; i < dataTypes.length; i++)
    			{
    				dataTypes[i] = fields.get(i).getDataType();
    				formats[i] = fields.get(i).getDataFormat();
    			}
    		
    			DataFormatBO format = new DataFormatBO();
        		for (int k = 0; k < gridData.getRowsCount(); k++)
        		{
        			List<CellData> row = new ArrayList<CellData>();
        			data.add(row);
        			for (int i = 0; i < fields.size(); i++)
        				if (columnMap.containsKey(i))
        				{
        					int j = columnMap.get(i);
        					ReportField field = fields.get(i);

        					CellData c = gridData.get(k, j);
        					switch (field.getDataType())
        					{
        					case INTEGER:
        						// Only the display text is filled in; the raw value stays as
        						// returned by the query.
        						if (c.isNull())
        							c.setNull(true);
        						else
        							c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
        						break;
        					case DOUBLE:
        						if (Double.isNaN(c.getDoubleValue()) || c.isNull())
        							c.setNull(true);
        						else
        							c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
        						break;
        					case STRING:
                				c.setDisplayValue(format.formatString(c.getStringValue(), formats[i]));
        						break;
        					case DATE:
        						c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
        						break;
        					case TIME:
        						c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
    							break;
        					case DATETIME:
        						c.setDisplayValue(format.formatTimestamp(c.getDateValue(), formats[i]));
        						break;
        					}
        					
        					row.add(c);
        				}
        				else
        				{
        					CellData cd = new CellData();
        					cd.setNull(true);
        					row.add(cd);
        				}
        		}

        		gridData.setStringHeaders(headers);
				gridData.setData(data);
            }				
			
			// 计算计算字段
			if (javaQueryData instanceof IJavaQueryData.ISimpleCalculateFieldSupport)
			{
				for (ReportField field : viewState.getOutputFields())
				{
					BusinessViewOutputFieldBO bvField = field.getBusinessViewField();
					if (bvField == null)
						continue;
					
					AbstractFieldBO refField = bvField.getReferencedField();
					if (refField instanceof BusinessViewCalcFieldBO)
					{
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) refField;
						Expression exp = calcField.getExpression();
						
						// A calculated column's name is appended before evaluation so the
						// evaluator can locate it in the row by header.
						List<String> headers = gridData.getStringHeaders();
						headers.add(refField.getName());
						
						for (List<CellData> row : gridData.getData())
							SimpleJavaQueryDataCalcFieldEvaluator.evaluate(headers, row, exp);
					}
				}
			}
			
			if (javaQueryData instanceof IJavaQueryData.ISimpleData || 
					(javaQueryData instanceof IJavaQueryData.ISimpleDataSupportable && ((IJavaQueryData.ISimpleDataSupportable) javaQueryData).isSimpleData()))
			{
				memConn = getCurrentConnection();
				
				//把查询结果写入内存表
				
				//没有使用hsql文件时，不需要线程同步
				if(!hsqlUseFile)
				{
					PageRangeData rangeData = insertIntoHsqlForJavaQuery(javaQueryData, fields, gridData, memConn, maxRows, pageNum);
					return rangeData.getRowsCount();
				}
				
				synchronized(memConn)
				{
					// If another thread already stored this page in the shared file, the cached
					// total is returned and nothing is inserted.
					if(ensureInHsqlFile(pageNum))
						return currentTotalRowsCount;					
					
					PageRangeData rangeData = insertIntoHsqlForJavaQuery(javaQueryData, fields, gridData, memConn, maxRows, pageNum);
					return rangeData.getRowsCount();
				}
			}
            else
            {
            	// Paged data is kept in memory as is and the total comes from the query data
            	// itself.
            	javaQuerySimpleGridData = gridData;
            	return javaQueryData.getRowCount();
            }
		}
		catch (Exception e)
		{
			// Every failure, configuration errors included, is reported as a Java query class
			// error.
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
	}
	
	private PageRangeData insertIntoHsqlForJavaQuery(IJavaQueryData javaQueryData, List<ReportField> fields, GridData gridData, Connection memConn, int maxRows, int pageNum) throws SQLException
	{				
		PreparedStatement memStat = null;

		try
		{
			//建表
			initDataTable(fields, memConn);

			// 按列头名称确定每个字段在数据行中的列位置
			int[] colIndexs = new int[fields.size()];
			List<String> stringHeaders = gridData.getStringHeaders();
			for (int j = 0; j < fields.size(); j++)
			{
				ReportField f = fields.get(j);
				for(int z=0;z<stringHeaders.size();z++)
				{
					if (f.getBusinessViewField() == null
							|| f.getBusinessViewField().getReferencedField() == null)
						continue;
					String name = f.getBusinessViewField().getReferencedField().getName();
					// Dots are removed from the field name before comparison, and a name with an
					// underscore after its first character may also match its last
					// underscore-separated part; fields with no match keep column 0.
					name = name.replaceAll("\\.", "");
					if(name.equals(stringHeaders.get(z)) 
						|| (name.lastIndexOf("_")>0 && name.split("_")[name.split("_").length-1].equals(stringHeaders.get(z))))
					{						
						colIndexs[j] = z;
						break;
					}
				}
			}

			StringBuilder memSQL = new StringBuilder("insert into ");
			memSQL.append(dataTableId).append(" values(");
			// One placeholder is added per field backed by a business view field, while the
			// binding loop below sets one parameter per field, so every output field is expected
			// to have one.
			for (int i = 0; i < fields.size(); i++)
				if (fields.get(i).getBusinessViewField() != null)
					memSQL.append("?,");
			
			// Turns the trailing comma into the closing bracket; with no placeholders it would
			// replace the opening bracket instead.
			memSQL.setCharAt(memSQL.length() - 1, ')');

			memStat = JdbcUtil.prepareStatement(memConn, memSQL.toString());

			int rowsCount = 0;
			int gridRowCount = gridData.getRowsCount();
			boolean addBatch = false;
			for (int i = 0; i < gridRowCount; i++)
			{
				// A flush happens each time the running row count reaches a multiple of
				// rows-per-page, so with 100 rows per page the batch is executed before rows 100,
				// 200 and so on are bound; a page size of 1 skips this, and the rows still pending
				// are sent after the loop.
				if(getRowsPerPage()!=1&&((++rowsCount)%getRowsPerPage()) == 0 && getBatchSize() > 0)
					PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, 
							FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
				List<CellData> cell = gridData.getData().get(i);
				for (int j = 0; j < colIndexs.length; j++)
				{
					switch (fields.get(j).getDataType())
					{
					case INTEGER:
						if (cell.get(colIndexs[j]).isNull())
							memStat.setNull(j + 1, Types.INTEGER);
						else
							memStat.setInt(j + 1, cell.get(colIndexs[j]).getIntValue());
						break;
					case DOUBLE:
						double v = cell.get(colIndexs[j]).getDoubleValue();
						if (Double.isNaN(v) || cell.get(colIndexs[j]).isNull())
							memStat.setNull(j + 1, Types.DOUBLE);
						else
							memStat.setDouble(j + 1, v);
						break;
					case STRING:
						if (cell.get(colIndexs[j]).getStringValue() == null)
							memStat.setNull(j + 1, Types.VARCHAR);
						else
							memStat.setString(j + 1, cell.get(colIndexs[j]).getStringValue());
						break;
					case DATE:
						if (cell.get(colIndexs[j]).getDateValue() == null)
							memStat.setNull(j + 1, Types.DATE);
						else
                            memStat.setDate(j + 1, new java.sql.Date(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case TIME:
						if (cell.get(colIndexs[j]).getDateValue() == null)
							memStat.setNull(j + 1, Types.TIME);
						else
	                          memStat.setTime(j + 1, new java.sql.Time(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case DATETIME:
						if (cell.get(colIndexs[j]).getDateValue() == null)
								memStat.setNull(j + 1, Types.TIMESTAMP);
						else
	                          memStat.setTimestamp(j + 1, new java.sql.Timestamp(cell.get(colIndexs[j]).getDateValue().getTime()));
						break;
					case BINARY:
						byte[] ba = cell.get(colIndexs[j]).getByteArrayValue();
						memStat.setBytes(j + 1, ba);
						break;
					default:
						memStat.setString(j + 1, "");
						break;
					}
				}
				if (this.getBatchSize() > 0)
				{
					memStat.addBatch();
					addBatch = true;
				}
				else
					PreparedStatementWarp.executeUpdate(memStat, DBSQLUtil.createSQLLog(bizViewId, 
							FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			}
			if (addBatch && this.getBatchSize() > 0)
				PreparedStatementWarp.executeBatch(memStat, DBSQLUtil.createSQLLog(bizViewId, 
						FreeQueryModule.getInstance().getStateModule(), memSQL.toString()));
			
			
			// End page counts the whole pages fetched from the start page; with 100 rows per page,
			// 250 rows from page 2 give 2 + 2 = 4.
			endPage = startPage + gridRowCount / viewState.getRowsPerPage();
			// Fewer rows than requested means the last page is partial, so it is counted as one
			// more page.
			if (gridRowCount < maxRows)
				endPage++;
			
			// An empty or very short result still marks at least one page as loaded.
			if(endPage == startPage)
				endPage++;
			
			PageRangeData range = new PageRangeData(startPage, endPage, tooMuchRows);
			if(hsqlUseFile)
				HSQLDBFileManager.getInstance().putPageRange(keyIdentity, range);

			// 首页数据不足一页时，取回的行数即为总行数，无需再统计
			if(pageNum == 0 && gridRowCount < maxRows)
			{
				range.setRowsCount(gridRowCount);
				return range;
			}
			
			boolean needCount = true;
			// A negative setting defers to the system configuration, zero turns counting off, and
			// any positive value counts; when not counted, the total is reported as
			// Integer.MAX_VALUE.
			int retrieveCount = getRetrieveCountSettingValue();
			if(retrieveCount < 0)
			{
				String retrieve = ConfigService.getInstance().getConfigValue(SysParams.QUERY_RETRIEVECOUNT);
				// Only an explicit non-true value disables counting, so a missing configuration
				// value keeps counting on.
				if(retrieve != null && !Boolean.parseBoolean(retrieve))
					needCount = false;
			}
			else if(retrieveCount == 0)
				needCount = false;
			if(needCount)
				range.setRowsCount(javaQueryData.getRowCount());
			else
				range.setRowsCount(Integer.MAX_VALUE);
			
			return range;
		}
		finally
		{
			closeDBObject(null, memStat, null);
		}
	}

	private String keyIdentity;

	/**
	 * Shared by all instances; decides whether cached results live in a shared HSQL file that
	 * needs locking.
	 */
	private static boolean hsqlUseFile;

	// 执行SQL查询的缓存表名
	protected String dataTableId = "T" + SessionUUIDGenerator.getTempID(dataTableLongId);

	// 查询结果集的行数是否过多
	protected boolean tooMuchRows;
	// 起始、结束页
	private int startPage = -1;
	private int endPage = -1;
	//当前的总行数
	private int currentTotalRowsCount = Integer.MAX_VALUE;

	private GridData javaQuerySimpleGridData;
}
