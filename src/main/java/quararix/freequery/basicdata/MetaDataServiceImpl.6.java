package quararix.freequery.basicdata;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.jdbc.ScriptConnection;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

public class MetaDataServiceImpl{

    private ICatalogTreeModule catalogTreeModule;

    private void saveOrUpdateBusinessObject(ICatalogElement parentCatalog, BusinessObject obj,
			Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap) {
        ICatalogElement objCatalog = null;
        FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
        // A node is created only for an object new to the catalog tree. Existing nodes keep their
        // place and only have alias and description updated.
        if (catalogTreeModule.getCatalogElementById(obj.getId()) == null) {
            objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(),0);

            // Permissions and extended data come from the maps filled by getIDOrderMap, so entries
            // captured from an earlier tree are restored on the recreated node.
            IResourcePermission objPermission = idPermissionMap.get(obj.getId());
            if (objPermission != null)
                catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());

            String extended = idExtendedMap.get(obj.getId());
            if (!StringUtil.isNullOrEmpty(extended))
                catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
        } 
        else{
            objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
            if(!StringUtil.equals(objCatalog.getAlias(), obj.getAlias())||!StringUtil.equals(objCatalog.getDesc(), obj.getDesc()))
        	catalogTreeModule.updateCatalogElement(obj.getId(), obj.getAlias(), obj.getDesc());
            // The element is read again after the update so that children are attached under the
            // refreshed node.
            objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
        }
        
        int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
        childIndex += obj.getAttributes() == null ? 0 : obj.getAttributes().size();
        if (obj.getChildObjects() != null)
        {
            // Child objects are saved before this object's attributes.
            for (BusinessObject child : obj.getChildObjects()){
                saveOrUpdateBusinessObject(objCatalog, child, idPermissionMap, idExtendedMap);
            }
        }
        @SuppressWarnings("unchecked")
		Map<String,List> parameterSettingMap = (Map<String,List>) FreeQueryModule.getInstance().getStateModule()
        .getRequestAttribute("parameter_setting_map");
        String dsId = obj.getDataSource().getId();
        if (obj.getAttributes() != null)
        {
            List<BusinessAttribute> attrList = obj.getAttributes();
            // Catalog orders of attributes that already exist are captured before any save, so
            // sortAttribute can keep their current sequence. New attributes have no entry in this
            // map.
            Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
            for(BusinessAttribute attr:attrList){
            	ICatalogElement element = catalogTreeModule.getCatalogElementById(attr.getId());
            	if(element!=null){
            		idOrderMap.put(attr.getId(), element.getOrder());
            	}
            }
            sortAttribute(attrList, idOrderMap);
            // Orders count down from the list size, so the first sorted attribute gets the highest
            // order. Three attributes get 3, 2 and 1. Both branches below decrement the counter.
            int order = attrList.size();
            for (BusinessAttribute attr : attrList)
            {
            	FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
            	if (catalogTreeModule.getCatalogElementById(attr.getId()) == null){
                    catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),order--);
                    IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
                    if (attrPermission != null){
                        catalogTreeModule.setAssignedPermissions(attr.getId(), 
                                            attrPermission.isInherited(), attrPermission.getPermissionItems());
                    }
                    if(parameterSettingMap!=null){
                        List list = (List) parameterSettingMap.get(attr.getId());
                        if(list!=null){
                            // A setting needs two entries, the old expression at index 0 and the
                            // parameter JSON at index 1. Shorter entries are skipped, after the
                            // node and its permissions already exist.
                            if(list.size()<2){
                                continue;
                            }
                            String oldexpr = (String) list.get(0);
                            String expr = attr.getExpressionText();
                            // The stored default parameter is recreated only when the attribute's
                            // expression is the same as the one it was saved with.
                            if(StringUtil.equals(oldexpr,expr)){
                                JSONObject  paramJObj = (JSONObject) list.get(1);
                                // If the parameter cannot be parsed or created, the attribute
                                // stays without a default parameter and the loop goes on.
                                try {
                                    Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
                                    createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(),
                                            attr.getAlias(), attr.getDataType(), null,
                                            "", p);
                                } catch (Exception e) {
                                }
                                
                            }
                        }
                    }
                } 
                else
                {
                    ICatalogElement attrCatalog = catalogTreeModule.getCatalogElementById(attr.getId());
                    if(!StringUtil.equals(attrCatalog.getAlias(), attr.getAlias())||!StringUtil.equals(attrCatalog.getDesc(), attr.getDesc()))
                        catalogTreeModule.updateCatalogElement(attr.getId(), attr.getAlias(), attr.getDesc());
                    catalogTreeModule.changeOrder(attr.getId(),order--);
                }
            }
        }
    }

    /**
     * Walks the subtree under id depth-first and records each descendant's order, assigned
     * permission and extended data by id. An id missing from the catalog adds nothing.
     */
    private void getIDOrderMap(String id, Map<String, Integer> idOrderMap, 
            Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap)
    {
        if(catalogTreeModule.getCatalogElementById(id) == null){
            return;
        }
        List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
        // Children are visited last to first. For each id, only its own recorded entry matters.
        for (int i=children.size()-1;i>=0;i--)
        {
            ICatalogElement child = children.get(i);
            try{
                // getDeclaredMethod only finds a method declared on the element's own class.
                // Elements without it get no permission entry, and other elements are still
                // recorded.
                Method m = child.getClass().getDeclaredMethod("getAssignedPermission");
                IResourcePermission perm = (IResourcePermission)m.invoke(child);
                idPermissionMap.put(child.getId(), perm);
            }catch(Exception e){
            }
            idOrderMap.put(child.getId(), child.getOrder());
            idExtendedMap.put(child.getId(), child.getExtended());
            getIDOrderMap(child.getId(), idOrderMap, idPermissionMap, idExtendedMap);

        }
    }

    /**
     * Builds a detached copy of the theme with ids made from names. A data source "DS" and a theme
     * "T" give "THEME.DS.T".
     */
    private BusinessTheme rebuildTheme(BusinessTheme theme)
    {
        BusinessTheme newTheme = new BusinessTheme();
        newTheme.setId("THEME." + theme.getDataSource().getName() + "." + theme.getName());
        newTheme.setName(theme.getName());
        newTheme.setAlias(theme.getAlias());
        newTheme.setDesc(theme.getDesc());
        newTheme.setDefineXml(theme.getDefineXml());
        newTheme.setDataSource(theme.getDataSource());
        newTheme.setTableLinkView(theme.getTableLinkView());

        List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
        if (theme.getRootObjects() != null)
        {
            for (BusinessObject obj : theme.getRootObjects())
            {
                BusinessObject newObj = rebuildBusinessObject(newTheme, null, obj);
                newObj.setTheme(newTheme);
                rootObjs.add(newObj);
            }
        }
        newTheme.setRootObjects(rootObjs);
        return newTheme;
    }

    private BusinessObject rebuildBusinessObject(BusinessTheme theme, BusinessObject parentObj, BusinessObject obj)
    {
        BusinessObject newObj = new BusinessObject();
        // The id uses the source object's theme, not the new theme argument. Object "O" gives
        // "BIZOBJ.DS.T.O".
        newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "." + obj.getTheme().getName() + "." + obj.getName());
        newObj.setName(obj.getName());
        newObj.setAlias(obj.getAlias());
        newObj.setDesc(obj.getDesc());
        newObj.setParentObject(parentObj);
        newObj.setTheme(theme);
        newObj.setDataSource(obj.getDataSource());

        List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
        if (obj.getChildObjects() != null)
        {
            for (BusinessObject child : obj.getChildObjects())
            {
                childObjects.add(rebuildBusinessObject(theme, newObj, child));
            }
        }
        newObj.setChildObjects(childObjects);

        List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
        if (obj.getAttributes() != null)
        {
            for (BusinessAttribute attr : obj.getAttributes())
            {
                attributes.add(rebuildBusinessAttribute(newObj, attr));
            }
            // Attributes are set only when the source list is non-null. Otherwise the new object
            // keeps whatever default BusinessObject has.
            newObj.setAttributes(attributes);
        }

        return newObj;
    }

    private BusinessAttribute rebuildBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr)
    {
        BusinessAttribute newAttr = new BusinessAttribute();
        // Attribute ids depend only on data source, theme and attribute name. Attribute "amount"
        // gives "BIZATTR.DS.T.amount" whichever object holds it.
        newAttr.setId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getName());
        newAttr.setName(attr.getName());
        newAttr.setAlias(attr.getAlias());
        newAttr.setDesc(attr.getDesc());
        newAttr.setExpressionText(attr.getExpressionText());
        newAttr.setDataType(attr.getDataType());
        newAttr.setDataFormat(attr.getDataFormat());
        newAttr.setCondition(attr.getCondition());
        newAttr.setIsInGroup(attr.getIsInGroup());
        newAttr.setIsBuildSql(attr.getIsBuildSql());
        newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
        newAttr.setGeo(attr.getGeo());
        newAttr.setObject(parentObj);
        newAttr.setDataSource(attr.getDataSource());
        newAttr.setTheme(parentObj.getTheme());
        newAttr.setTransformRule(attr.getTransformRule());
        newAttr.setAggregationMode(attr.getAggregationMode());
        newAttr.setTimeLevel(attr.getTimeLevel());
        newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
        newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
        newAttr.setTimeCalcText(attr.getTimeCalcText());
        if(StringUtils.isNotBlank(attr.getAssociationPropertyName())){
            // The associated attribute's id is built the same way from its name, so it matches the
            // id its target receives in this rebuild.
            newAttr.setAssociationPropertyId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
            newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
        }

        return newAttr;
    }
    /**
     * Returns the count(*) of the table. If the query returns no grid, the result is 0.
     */
    public int getTableRowCount(String tableId){
        BasicTable table = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table==null)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(table.getDataSource().getId());

        StringBuilder buff = new StringBuilder("select count(*) ");
        buff.append(" from ");
        if (!StringUtil.isNullOrEmpty(table.getSchema()))
            buff.append(table.getSchema()).append('.');
        String tabName = null;
        // For TABREF ids the name carries a prefix up to the first dot, which is dropped, so "a.b"
        // becomes "b". A name with no dot is kept whole, because indexOf returns -1.
        if(table.getId().startsWith("TABREF"))
        	tabName = table.getName().substring(table.getName().indexOf('.')+1);
        else
        	tabName = table.getName();
        buff.append(tabName);
        
        GridData data = SQLExecutor.execute(ds.getId(), buff.toString(), tableId);
        if(data!=null)
        	return data.get(0, 0).getIntValue();
        return 0;
    }
    public Iterator<List<CellData>> getTableDataIterator(String tableId){
    	ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
        if(element==null)
        	throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        // Only base tables, views and their references can be read. Any other element type is
        // reported as a missing table.
        if(type!=CatalogElementType.BASETABLE && type!=CatalogElementType.BASETABLE_REF && type!=CatalogElementType.BASEVIEW && type!=CatalogElementType.BASEVIEW_REF)
        	throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        // Read access is checked against the catalog element before the table definition is
        // loaded.
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
        
        BasicTable table = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        if (table==null)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        String identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
        // A null quote string is turned into an empty one, so names are appended unquoted rather
        // than with the text "null".
        if (StringUtil.isNullOrEmpty(identifierQuoteString))
            identifierQuoteString = "";

        StringBuilder buff = new StringBuilder();
        buff.append("select ");
        List<BasicField> fields = new ArrayList<BasicField>();
        List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(element.getId());
        for (ICatalogElement child : children)
        {
            buff.append(identifierQuoteString + child.getName() + identifierQuoteString).append(',');
            fields.add(FreeQueryDAOFactory.getBasicFieldDAO().load(child.getId()));
        }
        buff.setLength(buff.length()-1);
        
        buff.append(" from ");
        if (!StringUtil.isNullOrEmpty(table.getSchema()))
            buff.append(table.getSchema()).append('.');
        String tabName = null;
        if(table.getId().startsWith("TABREF"))
        	tabName = table.getName().substring(table.getName().indexOf('.')+1);
        else
        	tabName = table.getName();
        buff.append(identifierQuoteString + tabName + identifierQuoteString);

        String sql = buff.toString();
        
        final String dsId = table.getDataSource().getId();
        
        ICatalogElement ds = catalogTreeModule.getCatalogElementById(dsId);
        Iterator<List<CellData>> scriptIt = null;
        if(CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())){
            Connection conn = null;
            try{
                conn = ConnectionPool.getInstance().getConnection(dsId);
                // DBCP returns null from getInnermostDelegate unless access to the underlying
                // connection is allowed, so this flag is set first.
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                // Script data sources are reached through the pooled DBCP wrapper, so the
                // innermost delegate is needed to test for TableDataProvider.
                Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
                if(c!=null && c instanceof ScriptConnection.TableDataProvider){
                    ScriptConnection.TableDataProvider provider = (ScriptConnection.TableDataProvider) c;
                    // Rows 0 through Integer.MAX_VALUE are requested, which fetches the whole
                    // table in one pass.
                    ResultSet rs = provider.getTableData(tableId, 0, Integer.MAX_VALUE);
                    // The pooled connection goes along with the result set. It is not closed on
                    // this path, so it stays open while the caller iterates.
                    scriptIt = SQLExecutor.getResultSetIterator(new ResultSetDelegate(conn, rs), null, table.getDataSource().getDriverType());
                }
                else {
                	// The connection is not a script provider, so it is released here and the SQL
                	// fallback below is used.
                	conn.close();
                }
            }
            catch(Exception e){
            	// Any failure while obtaining or reading the provider returns the connection
            	// before the error is rethrown.
            	if(conn!=null){
					try {
						conn.close();
					} catch (SQLException e1) {
					}
            	}
				throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            }
        }
        
        // Script data sources that serve rows directly replace the generated SQL. Every other data
        // source runs the select built above.
        final Iterator<List<CellData>> it = scriptIt==null?SQLExecutor.executeIterator(dsId, sql):scriptIt;
        final DataFormatBO format = new DataFormatBO();
        // The wrapper formats each row lazily as it is fetched, and it reuses a single
        // DataFormatBO across rows.
        return new Iterator<List<CellData>>(){
    		@Override
    		public boolean hasNext() {
    			return it.hasNext();
    		}
    		@Override
			public List<CellData> next() {
                List<CellData> row = it.next();
                for (int i=0;i<row.size();i++)
                {
                    CellData cell = row.get(i);
                    // Null cells keep no display value and are never formatted.
                    if (cell.isNull())
                        continue;
                    // Column i of each row lines up with fields[i] because the select list and the
                    // fields list were built in the same loop over the catalog children.
                    BasicField field = fields.get(i);
                    // Field types not listed here leave the cell's display value unchanged.
                    switch (field.getDataType())
                    {
                        case ASCII:
                        case STRING:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
                                    break;
                                case STRING:
                                    // Null or empty strings are passed through as they are, and
                                    // only non-empty text is formatted.
                                    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() : 
                                        format.formatString(cell.getStringValue(), field.getDataFormat()));
                                    break;
                            }
                            break;
                        case INTEGER:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    // The cast drops the fraction, so a double of 3.9 is shown as
                                    // the integer 3.
                                    cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
                                    break;
                                case STRING:
                                    cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
                                    break;
                            }
                            break;
                        case DOUBLE:
                            switch (cell.getType())
                            {
                                case INTEGER:
                                    cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
                                    break;
                                case DOUBLE:
                                    cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
                                    break;
                                case STRING:
                                    // Empty strings are left unparsed, so Double.parseDouble only
                                    // sees non-empty text.
                                    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? cell.getStringValue() : 
                                        format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
                                    break;
                            }
                            break;
                        // Date, datetime and time fields all read the cell's date value and differ
                        // only in the formatter used.
                        case DATE:
                            cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
                            break;
                        case DATETIME:
                            cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
                            break;
                        case TIME:
                            cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
                            break;
                    }
                }
                return row;
    		}
            @Override
    		public void remove() {
                it.remove();
    		}
        	
        };
        
    }
}
