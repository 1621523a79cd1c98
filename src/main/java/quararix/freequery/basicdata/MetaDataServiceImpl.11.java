package quararix.freequery.basicdata;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryCatalogElement;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IResource;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class MetaDataServiceImpl {
    private ICatalogTreeModule catalogTreeModule;

    public BusinessObject getBusinessObject(String id) {
        return (BusinessObject) FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
    }

    public BusinessAttribute getBusinessAttribute(String id) {
        return (BusinessAttribute) FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
    }

    public List<BusinessAttribute> getBusinessAttributeByThemeId(String themeId) {
        return FreeQueryDAOFactory.getBusinessAttributeDAO().findObjectsByThemeID(themeId);
    }

    public UserProperty getUserProperty(String id) {
        return (UserProperty) FreeQueryDAOFactory.getUserPropertyDAO().load(id);
    }

    public JumpRule getJumpRule(String id) {
        return (JumpRule) FreeQueryDAOFactory.getJumpRuleDAO().load(id);
    }

    public URLLink getURLLink(String id) {
        return (URLLink) FreeQueryDAOFactory.getUrlLinkDAO().load(id);
    }

    public String createJavaDataSource(String parentId, String name, String alias, String desc) {
        String id = "JAVADS." + name;
        ICatalogElement elem = catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
        if (elem != null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
        }
        return catalogTreeModule
                .createCatalogElement(parentId, "JAVADS." + name, name, alias, desc, 0, "JAVA_DATASOURCE")
                .getId();
    }

    public List<JavaQueryDefine> getJavaQueryDefines(String dsId) {
        List<? extends ICatalogElement> child = catalogTreeModule.getChildElements(dsId);
        List<JavaQueryDefine> defines = new ArrayList<JavaQueryDefine>();
        for (ICatalogElement c : child) {
            defines.add((JavaQueryDefine) FreeQueryDAOFactory.getJavaQueryDefineDAO().load(c.getId()));
        }
        return defines;
    }

    public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className, Map<String, String> configs) {
        ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dsId);

        JavaQueryDefine javaQueryDefine = new JavaQueryDefine();
        javaQueryDefine.setId("JAVAQUERYDEFINE." + catalogElement.getName() + "." + name);
        javaQueryDefine.setName(name);
        javaQueryDefine.setAlias(alias);
        javaQueryDefine.setDesc(desc);

        javaQueryDefine.setClassName(className);
        try {
            IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
            }
            String config = javaQueryData.saveConfigs();

            if (JSONUtil.isJsonString(config)) {
                JSONObject configObj = JSONObject.fromString(config);
                configObj.put("dsId", dsId);
                configObj.put("id", javaQueryDefine.getId());
                javaQueryDefine.setConfigs(configObj.toString());
            } else {
                javaQueryDefine.setConfigs(config);
            }

            FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
            catalogTreeModule.createResourceNode(dsId, javaQueryDefine, CatalogElementType.JAVA_QUERY_DEFINE.name());

            if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
            }
            javaQueryData.init();

            String pid = javaQueryDefine.getId();
            // the data source name lies between the first and the second dot of the id
            int index = pid.indexOf('.');
            int index2 = pid.indexOf('.', index + 1);
            String dsName = pid.substring(index + 1, index2);

            //先删除老的catalog元素
            List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(pid);
            for (ICatalogElement child : children) {
                catalogTreeModule.deleteCatalogElement(child.getId());
            }
            //创建新的
            List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
            if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, javaQueryDefine);
            } else {
                List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
                createJavaQueryFields(fields, pid, dsName, defineFields, javaQueryDefine);
            }
            javaQueryDefine.setFields(defineFields);
            FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);

            javaQueryData.close();
            return javaQueryDefine.getId();
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        }
    }


    public void createJavaQueryCatalogAndFields(IJavaQueryData javaQueryData, String parentId, String dsName,
                                                List<JavaQueryDefineField> defineFields, JavaQueryDefine queryDefine) {
        List<JavaQueryCatalogElement> elems = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId);
        if (elems != null && elems.size() > 0) {
            int order = elems.size() + 10000;
            for (final JavaQueryCatalogElement elem : elems) {
                String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine.getId() : parentId;

                IResource res = new IResource() {
                    public String getName() {
                        return elem.getName();
                    }

                    @Override
                    public String getId() {
                        return elem.getId();
                    }

                    @Override
                    public String getDesc() {
                        return elem.getDesc();
                    }

                    @Override
                    public String getAlias() {
                        return elem.getAlias();
                    }
                };

                catalogTreeModule.createResourceNode(pid, res, CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name(), order--);

                //先创建 parent目录
                //得到catalog的id 再递归调用字段创建字段。然后再递归调用创建{@code getCatalogElements} 子catalog下面的字段
                createJavaQueryCatalogAndFields(javaQueryData, res.getId(), dsName, defineFields, queryDefine);
            }
        }

        List<JavaQueryOutputField> fields = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId);
        if (fields != null) {
            String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine.getId() : parentId;
            createJavaQueryFields(fields, pid, dsName, defineFields, queryDefine);
        }
    }


    public void createJavaQueryFields(List<JavaQueryOutputField> fields, String pid, String dsName, List<JavaQueryDefineField> defineFields, JavaQueryDefine queryDefine) {
        if (fields == null) return;
        Set<String> nameSet = new HashSet<String>();
        for (JavaQueryDefineField df : defineFields) {
            nameSet.add(df.getName());
        }
        int order = fields.size();
        for (JavaQueryOutputField field : fields) {
            JavaQueryDefineField f = new JavaQueryDefineField();
            String fname = field.getName();
            if (nameSet.contains(fname)) {
                throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST).setDetail(fname);
            }
            nameSet.add(fname);

            f.setId("JAVAFIELD." + dsName + "." + queryDefine.getName() + "." + fname);
            f.setName(fname);
            f.setAlias(field.getAlias());
            f.setDesc(field.getAlias());
            f.setQueryDefine(queryDefine);
            f.setDataFormat(field.getDataFormat());
            f.setDataType(field.getDataType());

            FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().save(f);
            catalogTreeModule.createResourceNode(pid, f, CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), order--);
            defineFields.add(f);
        }
    }

    public JavaQueryDefine getJavaQueryDefine(String id) {
        catalogTreeModule.assertAccessible(id, PurviewType.READ);
        JavaQueryDefine define = (JavaQueryDefine) FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
        if (define != null && !StringUtil.isNullOrEmpty(define.getClassName())) {
            IJavaQueryData javaQueryData = null;
            try {
                try {
                    javaQueryData = JavaQueryDataFactory.newJavaQueryData(define.getClassName());
                    javaQueryData.loadConfigs(define.getConfigs());
                    define.setJavaQueryConfigs(javaQueryData.getConfigs());
                } catch (Exception e) {
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
                }
            } catch (Throwable e) {
                // a failure to load the configs still returns the define
                if (javaQueryData != null) {
                    javaQueryData.close();
                }
                return define;
            }
            if (javaQueryData != null) {
                javaQueryData.close();
            }
            return define;
        }
        return define;
    }

    public List<JavaQueryConfig> getJavaQueryDataConfigs(String className) {
        if (StringUtil.isNullOrEmpty(className)) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL);
        }
        IJavaQueryData javaQueryData = null;
        try {
            javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            return javaQueryData.getConfigs();
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        } finally {
            if (javaQueryData != null) {
                javaQueryData.close();
            }
        }
    }

    public void updateJavaQueryDefine(String id, String alias, String desc, String className,
                                      Map<String, String> configs) {
        if (StringUtil.isNullOrEmpty(className)) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL).setDetail(id);
        }

        catalogTreeModule.updateCatalogElement(id, alias, desc);
        try {
            IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            try {
                JavaQueryDefine define = (JavaQueryDefine) FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
                }

                String config = javaQueryData.saveConfigs();
                define.setAlias(alias);
                define.setDesc(desc);
                define.setClassName(className);
                if (JSONUtil.isJsonString(config)) {
                    JSONObject configObj = JSONObject.fromString(config);
                    ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(id);
                    configObj.put("dsId", catalogElement.getId());
                    configObj.put("id", define.getId());
                    define.setConfigs(configObj.toString());
                } else {
                    define.setConfigs(config);
                }

                FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
                if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                    ICatalogElement catalogElement = catalogTreeModule.getParentCatalogElement(id);
                    ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(catalogElement.getId());
                }
                javaQueryData.init();

                //先删除老的catalog元素
                List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
                for (ICatalogElement child : children) {
                    catalogTreeModule.deleteCatalogElement(child.getId());
                }
                // the data source name lies between the first and the second dot of the id
                int index = id.indexOf('.');
                int index2 = id.indexOf('.', index + 1);
                String dsName = id.substring(index + 1, index2);
                //创建新的
                List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
                if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                    createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, define);
                } else {
                    List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
                    createJavaQueryFields(fields, id, dsName, defineFields, define);
                }
                define.setFields(defineFields);
                FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
            } finally {
                javaQueryData.close();
            }
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        }

    }


    public List getJavaQueryDataParamsAndFields(String className, Map<String, String> configs, String dsId) {
        List result = new ArrayList();
        IJavaQueryData javaQueryData = null;
        boolean needClose = true;
        try {
            javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
            for (Map.Entry<String, String> entry : configs.entrySet()) {
                javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
            }
            if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
                ((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
            }
            javaQueryData.init();

            result.add(javaQueryData.getParameters());

            if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
                needClose = false;
                String clientId = UUIDGenerator.generate();
                FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, javaQueryData);
                result.add(clientId);
                result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(null));
                result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(null));
            } else {
                result.add(javaQueryData.getOutputFields());
            }
        } catch (Exception e) {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
        } finally {
            if (javaQueryData != null && needClose) {
                javaQueryData.close();
            }
        }
        return result;
    }

    public List getJavaQueryDataCatalogsAndFields(String clientId, String parentId) {
        Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
        List result = new ArrayList();
        if (obj != null && obj instanceof IJavaQueryData && obj instanceof IJavaQueryData.ICatalogFieldSupport) {
            IJavaQueryData javaQueryData = (IJavaQueryData) obj;
            result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId));
            result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId));
        }
        return result;
    }

    public void closeJavaQueryData(String clientId) {
        if (StringUtil.isNullOrEmpty(clientId)) return;

        Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
        if (obj != null && obj instanceof IJavaQueryData) {
            ((IJavaQueryData) obj).close();
        }
        FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
    }

    /**
     * @param parentId 父节点
     * @param dsId     数据源ID
     * @param themeId  业务主题ID或客户端ID  可为空
     */
    public Filter createFilter(String parentId, String dsId, String themeId, Filter filter) {
        ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
        if (dsCatalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(dsId);
        }
        ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentId);
        if (parentCatalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentId);
        }
        catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);

        if (StringUtil.isNullOrEmpty(filter.getAlias())) {
            filter.setAlias(filter.getName());
        }
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
        if (ds == null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        filter.setDataSourceId(dsId);

        String themeName = "null";
        boolean fromTheme = !StringUtil.isNullOrEmpty(themeId);
        boolean isClientThemeId = fromTheme && !themeId.startsWith("THEME.");
        BusinessTheme biztheme = null;
        if (fromTheme) {
            if (isClientThemeId) {
                //新增业务主题的，先通过客户端id获取业务主题。
                biztheme = (BusinessTheme) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(themeId);
                if (biztheme == null) {
                    throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST).setDetail("ClientId:" + themeId);
                }
                themeName = biztheme.getName();
                biztheme.setId("THEME." + ds.getName() + "." + themeName);
            } else {
                biztheme = (BusinessTheme) FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId);
                if (biztheme == null) {
                    throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST);
                }
                ICatalogElement btCatalog = catalogTreeModule.getCatalogElementById(themeId);
                if (btCatalog == null) {
                    throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(themeId);
                }
                themeName = btCatalog.getName();
            }
            filter.setThemeId(themeId);
        }

        filter.setId("FILTER." + dsCatalog.getName() + "." + themeName + "." + filter.getName());
        Filter dbFilter = getFilterById(filter.getId());
        if (dbFilter != null) {
            throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(filter.getName());
        }

        FreeQueryDAOFactory.getFilterDAO().save(filter);
        catalogTreeModule.createResourceNode(parentId, filter, CatalogElementType.FILTER.name());

        return filter;
    }

    public Filter getFilterById(String filterId) {
        return (Filter) FreeQueryDAOFactory.getFilterDAO().load(filterId);
    }

    public synchronized void updateFilter(Filter filter) {
        Filter dbFilter = (Filter) FreeQueryDAOFactory.getFilterDAO().load(filter.getId());
        if (dbFilter == null) {
            throw new QuararixException(FreeQueryErrorCode.META_FILTER_NOT_EXIST);
        }
        catalogTreeModule.assertAccessible(filter.getId(), PurviewType.WRITE);

        FreeQueryDAOFactory.getFilterDAO().beginTransaction();

        if (StringUtil.isNullOrEmpty(filter.getAlias())) {
            filter.setAlias(dbFilter.getName());
        }
        dbFilter.setAlias(filter.getAlias());
        dbFilter.setDesc(filter.getDesc());
        dbFilter.setExpression(filter.getExpression());
        dbFilter.setApplyType(filter.getApplyType());

        catalogTreeModule.updateCatalogElement(filter.getId(),
                dbFilter.getAlias(), dbFilter.getDesc());
    }

}
