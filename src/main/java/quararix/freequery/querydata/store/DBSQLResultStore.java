package quararix.freequery.querydata.store;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.ISqlChangeListener;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.CalcFieldBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.Calculator;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SubtotalCalculator;
import quararix.freequery.querydata.calc.CalcExprLexer;
import quararix.freequery.querydata.calc.CalcExprParser;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalSetting;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * <p>
 * Description: 数据库结果集的存储类
 * </p>
 */
public class DBSQLResultStore extends SQLResultStore {
	public static final String QUARARIX_MPP_ID = "DS.QuararixCache";
	/**
	 * Shared across all instances because it is static; volatile makes writes visible between
	 * threads but does not make increments atomic.
	 */
	private static volatile int totalRowsCount = 0;// 表示这是大数据集的总条数

	private boolean closed = false;// 是否已关闭
	/**
	 * The listener set is static, so listeners added through any instance are seen by every
	 * instance.
	 */
	private static Set<ISqlChangeListener> listeners = new HashSet<ISqlChangeListener>();

	public Set<ISqlChangeListener> getListenerSet(){
		return listeners;
	}

    /**
     * Synchronizing on the instance does not guard the static set across different instances, and
     * getListenerSet hands out the set without locking.
     */
    public synchronized boolean addISqlChangeListeners(ISqlChangeListener listener){
		return listeners.add(listener);
	}

    public synchronized void removeISqlChangeListeners(ISqlChangeListener listener){
		listeners.remove(listener);
	}
	/**
	 * 直接关联数据库查询SQL的GridDataList
	 */
	private class GridDataList extends ArrayList<List<CellData>> implements Closeable {

		private ResultSet rs;
		private ResultSetMetaData meta;
		private DataFormatBO format;
		private TransformRuleBO ruleBO;
		private String charset;
		private String tocharset;
		private List<ReportField> outputFields;
		private Map<String, Integer> nameToMetaColIndexMap;
		private SubtotalCalculator subtotalCalculator;
        /** 汇总警告的行数组，存储的是原始Sql Result的行号，从0开始。先排好序再放入数组。用于调计算哪个汇总符号 */
        private int[] warningRowNumbers;

        private Calculator calculator;
		/**
		 * 当前读到第几行
		 */
		private int row = -1;
		private String[] cleanupSQL;
		private boolean closed;
		/**
		 * The column map is built once here from the output fields or the result set metadata, and
		 * every row later relies on it.
		 */
		private GridDataList(GridData result, ResultSet dbRs) throws SQLException {
			this.calculator = new Calculator();
			this.calculator.setResultStore(DBSQLResultStore.this);

            this.rs = dbRs;
            this.meta = dbRs.getMetaData();
            this.format = new DataFormatBO();
            this.ruleBO = new TransformRuleBO();
            BusinessViewBO bizView = getView();
            // Charset values stay null when the view has no data source; they are only used to
            // convert string columns.
            charset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbCharset();
            tocharset = bizView.getDataSource() == null ? null : bizView.getDataSource().getDbToCharset();
            outputFields = viewState.getOutputFields();
            this.nameToMetaColIndexMap = new HashMap<String, Integer>();

            if (bizView.isRawSqlView())
            {
            	int len = outputFields.size();
                for (int i = 0; i < len; i++)
                {
                    // Raw SQL views map each output field to its 1-based position, so the first
                    // field reads column 1, the second column 2, and so on.
                    nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                }
			}
            if (bizView.isProcedureView()) {
                if (viewState.getDbType() == DBType.INFORMIX || viewState.getDbType() == DBType.GBASE8T
                		|| viewState.getDbType() == DBType.GBASE8S_V84) {
                	//infomix优化存储过程视图，定义的columnName存在重复，所以通过字段名定义的别名，获取字段自定义的别名和序号的Map集合
                	int len = outputFields.size();
                    for (int i = 0; i < len; i++) {
                        // On these database types the result set may report duplicate column
                        // names, so fields are mapped by their position in the output list instead
                        // of by name.
                        nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                    }
                }
                else {
                	//获取字段原始名称和序号的Map集合
                	int len = meta.getColumnCount();
                    for (int i = 1; i <= len; i++) {
                        // Other procedure views map by the column names the result set reports; an
                        // output field whose name differs from every reported name is not found
                        // when rows are read.
                        nameToMetaColIndexMap.put(meta.getColumnName(i), i);
                    }
                }
            }
            else
            {
            	int len = outputFields.size();
                for (int i = 0; i < len; i++)
                {
                    nameToMetaColIndexMap.put(outputFields.get(i).getName(), i + 1);
                }
			}
            SubtotalSetting setting = viewState.getSubtotal();
            if(setting!=null){
                // Warning row numbers are sorted ascending before being copied into the array,
                // e.g. keys {7, 2, 5} become [2, 5, 7], so lookups can walk them in order.
                List<Integer> keys = new ArrayList<Integer>(result.getWarnings().keySet());
                int warningRowCount = keys.size();
                Collections.sort(keys, new Comparator<Integer>() {
                    // The subtraction comparator relies on row numbers being non-negative; values
                    // far apart in sign could overflow.
                    public int compare(Integer o1, Integer o2) { return o1.intValue()-o2.intValue(); }
                });
                this.warningRowNumbers = new int[warningRowCount];
                for(int i=0; i<warningRowCount; i++){
                    this.warningRowNumbers[i] = keys.get(i);
                }

                // The subtotal calculator exists only when a subtotal setting is present;
                // otherwise it and the warning array stay null.
                this.subtotalCalculator =  new SubtotalCalculator(this.format, this.ruleBO, setting, result, viewState);
            }
		}

        private Iterator<List<CellData>> createIterator() {
            return new Iterator<List<CellData>>() {
                // -1: 未知; 0: 没有; 1: 有
                int hasNextFlag = -1;

                public boolean hasNext() {
                    try {
                        // The cursor is advanced only once per row: repeated hasNext calls without
                        // next reuse the cached flag instead of skipping rows.
                        if (hasNextFlag == -1) {
                            if (rs.next())
                                hasNextFlag = 1;
                            else {
                                hasNextFlag = 0;
                                // Reaching the end closes the list, so an iteration run to
                                // completion releases the result set without an explicit close.
                                close();
                            }
                        }
                    } catch (SQLException e) {
                    	// Closing before rethrowing keeps a failed read from leaving the cursor
                    	// open.
                    	close();
                    	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
                    }
                    return hasNextFlag == 1;
                }

                public List<CellData> next() {
                    if (!hasNext())
                        throw new NoSuchElementException();
                    // The calculator's row counter is advanced before any cell is read, so
                    // calculated fields in this row see the same zero-based row number that the
                    // result set cursor is on.
                    calculator.setRow(++row);
                    // Resetting the flag after the row is consumed makes the next hasNext advance
                    // the cursor; without it the same flag would report the old row and next would
                    // never move on.
                    hasNextFlag = -1;
                    List<CellData> row = new ArrayList<CellData>();//存储一行数据
                    try {
                    	// row中的每个元素对应一个outputFields中的一个ReportField字段信息
                        for (int i = 0; i < outputFields.size(); i++) {
                            CellData cell = new CellData();
                            ReportField reportField = outputFields.get(i);
                            ValueType dataType = reportField.getDataType();
                            String formatName = reportField.getDataFormat();
                            String fieldName = reportField.getName();
                            String ruleId = null;
                            int colIndex = 0;
                            // Every output field must resolve to a column position; a name missing
                            // from the map stops the whole row with an error instead of reading a
                            // wrong column.
                            if(nameToMetaColIndexMap.containsKey(fieldName)){
                            	colIndex = nameToMetaColIndexMap.get(fieldName);
                            }
                            else //如果在Map中未找到，用户定义的字段名，表明代码存在不完善的情况，只能抛异常
                        	{
                            	throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
                        	}
                            int columnType = meta.getColumnType(colIndex);
                            cell.setType(dataType);
                            switch (dataType) {
                            case INTEGER:
                                switch (columnType) {
                                //当数据库列类型为VARCHAR/CHAR/LONGVARCHAR/NVARCHAR时，需要进行Int类型判断
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                case Types.NVARCHAR:
                                    String str = null;
                                    try{
                                        // 先取字符串，非空时再解析为整数
                                        str = rs.getString(colIndex);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            cell.setIntValue(Integer.parseInt(str));
                                    }catch (NumberFormatException ex){
                                        String detail = StringUtil.getLanguageValue("Put") + " '"
                                                + reportField.getAlias() + "' " + StringUtil.getLanguageValue("Fromstringtype") + " '" + str +"' "+
                                                StringUtil.getLanguageValue("Converttointeger");
                                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(detail);
                                    }
                                    break;
                                case Types.DOUBLE:
                                default:
                                	cell.setIntValue(rs.getInt(colIndex));
                                    break;
                                }
                                // wasNull reflects the last getter called, which is getString or
                                // getInt above; for text columns an empty string skips parsing,
                                // leaves the int unset and is still treated as non-null, so the
                                // formatted default value is shown.
                                if (!rs.wasNull()) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatInteger(cell.getIntValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            case DOUBLE: // 浮点
                                switch (columnType) {
                                    //当数据库列类型为VARCHAR/CHAR/LONGVARCHAR/NVARCHAR时，需要进行double类型判断
                                case Types.VARCHAR:
                                case Types.CHAR:
                                case Types.LONGVARCHAR:
                                case Types.NVARCHAR:
                                    String str = null;
                                    try{
                                        str = rs.getString(colIndex);
                                        if (!StringUtil.isNullOrEmpty(str))
                                            cell.setDoubleValue(Double.parseDouble(str));
                                    }catch (NumberFormatException ex){
                                        String detail = StringUtil.getLanguageValue("Put") + " '"
                                                + reportField.getAlias() + "' " + StringUtil.getLanguageValue("Fromstringtype") + " '" + str +"' "+
                                                StringUtil.getLanguageValue("Converttofloat");
                                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail(detail);
                                    }
                                    break;
                                default:
                                	// Non-text columns go through getDoubleValue with the database
                                	// type, so any database-specific numeric conversion happens
                                	// there.
                                	cell.setDoubleValue(getDoubleValue(viewState.getDbType(), rs, colIndex));
                                }

                                // For text columns the last getter was getString, so wasNull is
                                // true only for SQL NULL; an empty string stays non-null with the
                                // double left unset.
                                if (!rs.wasNull()) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            case STRING: {
                                    String oldStr = rs.getString(colIndex);
                                    String newStr = oldStr;
                                    newStr = StringUtil.changeCharsetFromTo(oldStr, charset, tocharset);

                                    cell.setStringValue(newStr);

                                    //可能数据库类型为char，存入表中一个空格，被认为是null，故每次都要判断如果是null，Cell也设置为null
                                    if(rs.wasNull())
                                    {
                                    	cell.setNull(true);
							        }

                                    // The transform rule and format are applied even when the cell
                                    // is null, so a rule can supply display text for missing
                                    // values.
                                    ruleId = reportField.getTransformRule();
                                    // The transform is called twice, once to test for a null
                                    // result and once to store it; a rule with side effects runs
                                    // twice per cell.
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(cell.getStringValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformString(cell.getStringValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatString(cell.getStringValue(), formatName));
                                    }
                                    break;
                                }
                            case DATE:
                            	//ORACLE DATE类型既有时间，也有日期，某些地方又是以int来存储的，所以oracle当作DATETIME来处理
                            	if(viewState.getDbType() == DBType.ORACLE){
                            		switch (columnType) {
                                    case Types.NUMERIC:
                                    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                            			try  
                                    	{
                            				// 以整数存储的日期按yyyyMMdd解析
                            				cell.setDateValue(ValueType.DATE, dateFormat.parse(Integer.toString(rs.getInt(colIndex))));
                                    	} catch (ParseException e){
                                    		throw new QuararixException(FreeQueryErrorCode.DATE_FORMAT_ERROR,e);
                                    	}
                            			break;
                                    default:
                                    	cell.setDateValue(ValueType.DATE, rs.getTimestamp(colIndex));
                                        break;
                                    }

                            		if (cell.getDateValue() != null) {
                            			ruleId = reportField.getTransformRule();
                            			if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState) != null) {
                            				cell.setUseTransformRule(true);
                            				cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState));
                            			} else {
                            				cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
                            			}
                            		} else
                            			cell.setNull(true);
                            	}else {
                            		cell.setDateValue(ValueType.DATE, rs.getDate(colIndex));

                            		// 判断Date类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                            		if (cell.getDateValue() != null) {
                            			ruleId = reportField.getTransformRule();
                            			if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDate(cell.getDateValue(), ruleId, viewState) != null) {
                            				cell.setUseTransformRule(true);
                            				cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), ruleId, viewState));
                            			} else {
                            				cell.setDisplayValue(format.formatDate(cell.getDateValue(), formatName));
                            			}
                            		} else
                            			cell.setNull(true);
                            	}
                                break;
                            case TIME:
                                cell.setDateValue(ValueType.TIME, rs.getTime(colIndex));

                                // 判断Time类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                                if (cell.getDateValue() != null) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTime(cell.getDateValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatTime(cell.getDateValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            case DATETIME:
                                cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(colIndex));

                                // 判断Timestamp类型cell的值是否为空，需要使用cell.getDateValue() == null进行判断
                                if (cell.getDateValue() != null) {
                                    ruleId = reportField.getTransformRule();
                                    if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState) != null) {
                                        cell.setUseTransformRule(true);
                                        cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), ruleId, viewState));
                                    } else {
                                        cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), formatName));
                                    }
                                } else
                                    cell.setNull(true);
                                break;
                            case ASCII:
                            	//如果是Presto
                            	if (viewState.getDbType() == DBType.PRESTO)
                            	{
                            		String v = rs.getString(colIndex);
                            		cell.setStringValue(v);
                            		cell.setDisplayValue(v);
                            		break;
                            	}

                                Reader reader = rs.getCharacterStream(colIndex);   //增加了Reader用于text类型
                                try {
                                	if (reader != null){
                                		//读取流
                                		StringBuilder sb = new StringBuilder(4*1024);
                                		char[] charbuf = new char[4*1024]; // 4K字符的缓冲区
                                		//注意：当一个超长数据无法读取完时，需要考虑实际读到几个字符的问题。
                                		for (int z = reader.read(charbuf); z > 0; z = reader.read(charbuf)) {
                                			sb.append(charbuf,0,z);
                                		}
                                		cell.setStringValue(sb.toString());
                                		cell.setDisplayValue(cell.getStringValue());
                                	}
                                	else
                                	{
                                		// A null stream leaves both value and display text null
                                		// without marking the cell null.
                                		cell.setStringValue(null);
                                		cell.setDisplayValue(null);
                                	}
                            	} catch (IOException e) {
                            		QuararixException exception = new QuararixException(FreeQueryErrorCode.SQL_ERROR_FOR_GET_DATA, e);
                                    throw exception;
                            	}
                                break;
                            case BINARY:
                                // Binary content is never read; the cell shows only the data type
                                // name in angle brackets.
                                cell.setValue("<" + reportField.getDataType().name() + ">");
                                cell.setType(ValueType.BINARY);
                                cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
                                break;
                            default:
                                // Unhandled types get an empty string value and the type name as
                                // display text.
                                cell.setStringValue("");
                                cell.setDisplayValue("<" + reportField.getDataType().name() + ">");
                                break;
                            }

                            // 计算字段值计算
                            boolean useCalculator = false;
                            AbstractFieldBO innerField = null;
                            if (reportField.getBusinessViewField() != null)
                                innerField = reportField.getBusinessViewField().getReferencedField(); // 视图字段

                            // 判断是计算字段且已经不是构建SQL
                            if (!useCalculator && innerField != null) {
                                if (innerField instanceof BusinessViewCalcFieldBO)
                                    useCalculator = !((BusinessViewCalcFieldBO) innerField).isBuildSql();
                                else if (innerField instanceof CalcFieldBO)
                                    useCalculator = !((CalcFieldBO) innerField).getIsBuildSql();
                                else if (innerField instanceof BusinessAttributeBO)
                                    useCalculator = !((BusinessAttributeBO) innerField).getIsBuildSql();
                            }

                            if (useCalculator) {
                                // The calculated value replaces whatever was read from the column;
                                // its Java type decides which setter is used.
                                Object value = calculate(reportField, calculator);
                                if (value instanceof Integer)
                                    cell.setIntValue((Integer) value);
                                else if (value instanceof Double)
                                    cell.setDoubleValue((Double) value);
                                else if (value instanceof java.util.Date)
                                    cell.setDateValue(ValueType.DATETIME, (java.util.Date) value);
                                else if (value instanceof Long)
                                    cell.setLongValue((Long) value);
                                else {
                                    // A null result from calculate is not handled here, so calling
                                    // toString on it throws.
                                    cell.setStringValue(value.toString());
                                }
                                // Display text for calculated values is the plain toString of the
                                // result, with no format or transform rule applied.
                                cell.setDisplayValue(value.toString());
                            }
                            row.add(cell);
                        }
                        return row;
                    } catch (SQLException e) {
                    	throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,e);
                    }
                }

                // The expression preview text is parsed and evaluated against the current row
                // through the calculator; a parse failure is printed and the method returns null.
                private Object calculate(ReportField field, Calculator calculator) throws SQLException {
                    String exp = "";
                    BusinessViewOutputFieldBO output = field.getBusinessViewField();
                    Object value = null;
                    // 表达式 计算字段 业务属性
                    if (output.getReferencedField() instanceof BusinessViewCalcFieldBO || output.getReferencedField() instanceof CalcFieldBO || output.getReferencedField() instanceof BusinessAttributeBO ) {
                        if (output.getReferencedField() instanceof BusinessViewCalcFieldBO) {
                            BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) output.getReferencedField();
                            exp = calcField.getExpression().getPreviewText();
                        } else if (output.getReferencedField() instanceof CalcFieldBO) {
                            CalcFieldBO calcField = (CalcFieldBO) output.getReferencedField();
                            exp = calcField.getExpression().getPreviewText();
                        }else if(output.getReferencedField() instanceof BusinessAttributeBO){
                            BusinessAttributeBO attField = (BusinessAttributeBO) output.getReferencedField();
                            exp = attField.getExpression().getPreviewText();
                        }
                        // Leading and trailing whitespace is removed before lexing, and the same
                        // trimmed text is passed to the parser.
                        exp = exp.trim();
                        CalcExprLexer lexer = new CalcExprLexer(new StringReader(exp));
                        CalcExprParser parser = new CalcExprParser(lexer);
                        parser.setCalculator(calculator);
                        parser.setExpr(exp);
                        try {
                            value = parser.expr();
                        } catch (RecognitionException e) {
                            e.printStackTrace();
                        } catch (TokenStreamException e) {
                            e.printStackTrace();
                        }
                    }

                    return value;
                }

                // Removing through the iterator closes the underlying list instead of deleting a
                // row.
                public void remove() {
                	close();
                }
            };
        }


	}

}
