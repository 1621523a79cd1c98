package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.metadata.MetadataModule;
import net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {

	private ICatalogTreeModule catalogTreeModule;

	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport) {

		// 校验写权限
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);

		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		Set<String> schemaList = new HashSet<String>();
		for (JDBCTable t : tableList) {
			schemaList.add(t.getSchema());
		}

		// 检查数据源是否存在
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		// 获取所有字段信息
		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		// Fields are fetched in one batch only when more than 100 tables are added. Smaller lists
		// read the fields table by table inside the loop.
		if (tableList.size() > 100) {
			// 只有当表的数量大于100时才预先批量获取字段
			basicFieldsMap = this.getAllFields(dataSource, schemaList);
		}
		
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if (dataSource == null || dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		// 保存表信息
		List<BasicTable> addedTables = new ArrayList<BasicTable>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		Connection conn = null;
		try {
			// Oracle sources get their own connection through getOracleConnection, except the
			// system repository source "DS.SYSTEM知识库", which is always taken from the pool by id.
			if (!dataSource.getId().equals("DS.SYSTEM知识库") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)) {
				conn = this.getOracleConnection(dataSource);
			} else {
				if (dataSource.getId().equals("DS.SYSTEM知识库")){
					conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
				} else {
					conn = ConnectionPool.getInstance().getConnection(dataSource);
				}
			}
			for (JDBCTable table : tableList) {
				BasicTable newTable = new BasicTable();
				
				String schemaName = table.getSchema();
				DataSource ds = this.getDataSource(dsId);
				// The table id is "TAB.<data source name>.<schema>.<table name>", so the same
				// table name under different schemas gets distinct ids.
				newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());
				if (isExcel) {
					// Excel sheet names are stored wrapped in square brackets.
					newTable.setName("[" + table.getName() + "]");
				} else {
					newTable.setName(table.getName());
				}
				String alias = table.getName();
				if(isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())){
					alias = table.getDesc();
				}
				// The alias keeps only word characters, CJK ideographs in U+4E00 to U+9FA5,
				// underscores and spaces. For example "Order-Items(v2)" becomes "OrderItemsv2".
				newTable.setAlias(alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				newTable.setDesc(table.getDesc());
				newTable.setSchema(table.getSchema());
				newTable.setDataSource(dataSource);
				JDBCTable.Type type = table.getType();

				FreeQueryDAOFactory.getBasicTableDAO().save(newTable);

				// 新建表节点
				ICatalogElement schemaCatalog = null;
				schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);
				// Imported tables are placed under the schema's child node named
				// DATAACQUISITIONSPACE, not directly under the schema.
				if (isImport) {
					String dataSpaceNodeName = "DATAACQUISITIONSPACE";
					schemaCatalog = CatalogTreeModule.getInstance().getChildElementByName(schemaCatalog.getId(), dataSpaceNodeName);
				}

				ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
						type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name());

				// 新建字段节点
				if (basicFieldsMap == null) {
					// Union data sources backed by one of these driver types load their fields
					// through addPrestoAllFields. All other sources use addAllFields.
					if (dsId.startsWith("DS.QuararixUnionDB.") &&
							(dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI || dataSource.getDriverType() == DBType.MSSQL
							|| dataSource.getDriverType() == DBType.POSTGRESQL || dataSource.getDriverType() == DBType.CLICK_HOUSE || dataSource.getDriverType() == DBType.HADOOP_HIVE
							|| dataSource.getDriverType() == DBType.IMPALA || dataSource.getDriverType() == DBType.GREENPLUM || dataSource.getDriverType() == DBType.XINGHUAN
							|| dataSource.getDriverType() == DBType.DB2_V9 || dataSource.getDriverType() == DBType.INFORMIX || dataSource.getDriverType() == DBType.TERADATA_V12
							|| dataSource.getDriverType() == DBType.TERADATA || dataSource.getDriverType() == DBType.SPARK_SQL || dataSource.getDriverType() == DBType.QUARARIX_EXCEL
							|| dataSource.getDriverType() == DBType.VERTICA)) {
						this.addPrestoAllFields(conn, tableNode, dataSource, newTable);
					} else {
						// 如果没有获取到字段信息，则为之添加所有的字段
						this.addAllFields(conn, tableNode, dataSource, newTable);
					}
				} else {
					// The batch map is keyed first by schema and then by table name. A table with
					// no entry falls back to reading its fields individually.
					List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
					if (fields == null) {
						// 如果没有获取到字段信息，则为之添加所有的字段
						this.addAllFields(conn, tableNode, dataSource, newTable);
					} else {
						for (BasicField field : fields) {
							field.setTable(newTable);
						}
						newTable.setFields(fields);
						// The order counts down from the field count. With 3 fields the nodes get
						// 2, 1 and 0, in list order.
						int index = fields.size();
						for (BasicField field : fields) {
							
							// 保存字段信息
							fieldDAO.save(field);
							// 创建字段节点
							catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
						}
					}
				}

				addedTables.add(newTable);
			}
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			// Errors while closing the connection are ignored, so they never hide the outcome of
			// the loop.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}

		// 强制flush一次
		FreeQueryDAOFactory.getBasicTableDAO().flush();

		// The new tables are also appended to the in-memory data source so callers see them
		// without reloading.
		if (dataSource.getTables() == null) {
			dataSource.setTables(addedTables);
		} else {
			dataSource.getTables().addAll(addedTables);
		}

	}
	
	/**
	 * fieldTypeList is a comma-separated list of ValueType constant names. The entry at position i
	 * is applied to field i. When there are fewer entries than fields, or an entry is null, the
	 * index error or skip is caught and that field keeps its type.
	 */
	private void handlerHiveCSVDataType(JSONObject jsonObjConfig, BasicFieldDAO fieldDAO, BasicTable newTable) {
		List<ValueType> fieldTypeList = new ArrayList<ValueType>();
		String fieldTypes = jsonObjConfig.optString("fieldTypeList", null);
		if (!StringUtil.isNullOrEmpty(fieldTypes)) {
			String[] valueTypes = fieldTypes.split(",");
			for (String value : valueTypes) {
				fieldTypeList.add(ValueType.valueOf(value));
			}
		}
			
		List<BasicField> fields = newTable.getFields();
		for (int i = 0; i < fields.size(); i++) {
			try {
				BasicField basicField = fields.get(i);
				ValueType valueType = fieldTypeList.get(i);
				if (basicField != null && valueType != null) {
					basicField.setDataType(valueType);
					fieldDAO.update(basicField);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	public MaskingRule getMaskingRule(String id) {
		return (MaskingRule) FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
	}

	public MaskingRuleField getMaskingRuleField(String id) {
		return (MaskingRuleField) FreeQueryDAOFactory.getMaskingRuleFieldDAO().load(id);
	}

	public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO().getMaskingRuleFieldByFieldId(fieldId);
	}

	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule) {
		return createMaskingRule(parentNodeId, rule, 0);
	}

	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule, int order) {
		// 获取父节点
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);

		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE); // 验证授权

		// 设置ID
		if (StringUtil.isNullOrEmpty(rule.getId())) {
			// Without an explicit id, the rule id becomes "<parent id>.<rule name>".
			rule.setId(parentCatalog.getId() + "." + rule.getName());
		}
		rule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? rule.getName() : rule.getAlias());

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		// Rule names must be unique across all rules. The check runs before the catalog node is
		// created, so a duplicate leaves no node behind.
		MaskingRule mr = dao.getByName(rule.getName());
		if (mr != null) {
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME);
		}

		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.MASKINGRULE.name());
		
		dao.save(rule);
		this.createMaskingRuleFields(rule);

		return new MaskingRuleBO(rule);
	}

	/**
	 * 创建掩码规则字段配置
	 * 
	 */
	private List<MaskingRuleField> createMaskingRuleFields(MaskingRule rule) {
		if(rule.getMaskingRuleField() != null){
			Set<String> set = new HashSet<String>();
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				// The field configuration id is "<rule id>.<field id>". Update relies on this same
				// form to recognise existing entries.
				String id = rule.getId() + "." + maskingRuleField.getFieldId();
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setId(id);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());	
				// 保存字段配置
				FreeQueryDAOFactory.getMaskingRuleFieldDAO().save(maskingRuleField);
				set.add(maskingRuleField.getFieldId());
			}
			// Documents for every touched field are removed and then added again, so their
			// metadata reflects the new rule.
			if(!set.isEmpty()){
				MetadataModule.getInstance().deleteDocuments(set);
				MetadataModule.getInstance().addDocuments(set);
			}
		}
		return rule.getMaskingRuleField();
	}
	
	/**
	 * 更新掩码规则字段配置
	 * 
	 */
	private List<MaskingRuleField> updateMaskingRuleFields(MaskingRule rule, List<MaskingRuleField> oldFields) {
		MaskingRuleFieldDAO maskingRuleFieldDAO = FreeQueryDAOFactory.getMaskingRuleFieldDAO();
		Set<String> set = new HashSet<String>();
		if(rule.getMaskingRuleField() != null){
			Iterator<MaskingRuleField> iterator = null;
			// Each incoming field that matches an old entry is removed from oldFields and not
			// saved again. Whatever remains in oldFields afterwards is deleted. The caller's list
			// is modified in place.
			out: for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				iterator = oldFields.iterator();
				set.add(maskingRuleField.getFieldId());
				while (iterator.hasNext()) {						
					MaskingRuleField next = iterator.next();
					if (next.getId().equals(rule.getId() + "." + maskingRuleField.getFieldId())) {
						// 已存在的字段配置保留，不在删除之列
						iterator.remove();
						continue out;	
					}
				}
				maskingRuleField.setId(rule.getId() + "." + maskingRuleField.getFieldId());
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				maskingRuleFieldDAO.save(maskingRuleField);
			}
		}
		if (oldFields != null) {
			for (MaskingRuleField maskingRuleField : oldFields) {
				// Deleted fields are also reindexed, so their documents drop the removed rule.
				set.add(maskingRuleField.getFieldId());
				maskingRuleFieldDAO.delete(maskingRuleField);
			}
		}
		if(!set.isEmpty()){
			MetadataModule.getInstance().deleteDocuments(set);
			MetadataModule.getInstance().addDocuments(set);
		}
		return rule.getMaskingRuleField();
	}	
	
	public MaskingRuleBO updateMaskingRule(MaskingRule rule) {
		catalogTreeModule.assertAccessible(rule.getId(), PurviewType.WRITE); // 验证授权

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		
		// 修改规则
		MaskingRule newRule = (MaskingRule) dao.load(rule.getId());
		// The old field list must be captured before line 329 replaces it with the incoming one.
		List<MaskingRuleField> oldFields = newRule.getMaskingRuleField();
		
		JSONObject obj = new JSONObject();
		obj.put("alias", rule.getAlias());
		obj.put("desc", rule.getDesc());
		// The catalog node receives the alias, description and modification time as a JSON string.
		obj.put("lastModifiedDate", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new java.util.Date()));
		catalogTreeModule.updateCatalogNode(rule.getId(), obj.toString(), null);
		
		// A blank alias falls back to the stored rule name.
		newRule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? newRule.getName() : rule.getAlias());
		newRule.setApply(rule.getApply());
		newRule.setContent(rule.getContent());
		newRule.setDesc(rule.getDesc());
		newRule.setExtended(rule.getExtended());    
		newRule.setMaskingRuleField(rule.getMaskingRuleField());
		newRule.setScope(rule.getScope());
		newRule.setDisabled(rule.getDisabled());
		dao.update(newRule);
		this.updateMaskingRuleFields(newRule, oldFields);
		return new MaskingRuleBO(newRule);
		
	}
}
