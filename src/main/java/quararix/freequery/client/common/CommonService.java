/*
 * CommonService is a lazily created singleton module that gathers client-side helper operations.
 * It lists writable folders, loads table or view metadata, finds resources that refer to catalog
 * elements, resolves the bi3server address from the framework configuration, reads and writes
 * property files as key=value lines, fetches remote text, routes log messages by level name and
 * turns license content into a JSON object. Two static caches hold shared state: bi3ServerAddress
 * and licenseInfo are filled on the first successful call, and no method here resets them. The
 * license getters all read the object that getLicenseInfo builds.
 */
package quararix.freequery.client.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogSearchResult;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.intercept.Detect;
import quararix.freequery.intercept.DetectItem;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessAttributeDAO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.util.TableType;
import quararix.index.IDocument;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.CssUtil;
import quararix.util.PropertiesUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class CommonService implements IModule {
    private static final Logger log = Logger.getLogger(CommonService.class);
    /**
     * Created on the first getInstance call and then reused.
     */
    private static CommonService instance;
    /**
     * Cached only when the configured address is a single value; host-dependent choices and a
     * missing address are resolved again on every call.
     */
    private static String bi3ServerAddress;// bi3server 地址
    /**
     * Built and stored by getLicenseInfo, and read by every license getter.
     */
    private static JSONObject licenseInfo;// 缓存的 License 信息

    /**
     * Protected, so callers outside the package and its subclasses obtain the object through
     * getInstance.
     */
    protected CommonService() {

    }

    public static CommonService getInstance() {
        if (null == instance) {
            instance = new CommonService();
        }
        return instance;
    }

    /**
     * Activation needs no setup, because every value is loaded lazily on first use.
     */
    public void activate() {

    }

    /**
     * A null or blank path returns all filesystem roots without filtering. Otherwise it returns
     * the child directories that exist, are writable and are not hidden. A missing parent, or a
     * listing that returns null, gives an empty list.
     */
    public ArrayList<String> getFolderPaths(String parentPath) {
        ArrayList<String> result = new ArrayList<String>();
        File[] fs = null;
        boolean isRoot = parentPath == null || "".equals(parentPath.trim());
        if (isRoot) {
            fs = File.listRoots();
        } else {
            File f = new File(parentPath);
            if (f.exists()) {
                fs = f.listFiles();
            }
        }
        if (fs != null) {
            for (File f : fs) {
                if (isRoot
                        || (f.exists() && f.isDirectory() && f.canWrite() && !f
                                .isHidden())) {
                    // The regex matches one backslash, so a path such as C:\data comes back as
                    // C:/data.
                    result.add(f.getPath().replaceAll("\\\\", "/"));
                }
            }
        }
        return result;
    }

    /**
     * A basic-table type looks only in the basic DAO and a business-view type looks only in the
     * view DAO. Any other type, including null, tries the basic DAO first and then the view DAO.
     * When nothing is found, the result is a placeholder that carries only the id.
     */
    public ITable getTableInfo(String tableId, TableType tableType) {
        ITable table = null;
        if (tableType == TableType.BASIC_TABLE) {
            table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
        } else if (tableType == TableType.BUSINESS_VIEW) {
            table = FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
        } else {
            table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
            if (table == null) {
                table = FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
            }
        }
        if (table == null) {
            return new Table(tableId);
        }
        return new Table(table);
    }

    /**
     * Has two modes. Built from an id, it reports itself as deleted: alias, desc and name return
     * "deleted", getId returns the stored id and getFields returns an empty list. Built from a
     * table, it delegates to that table but serves its own ordered copy of the fields.
     */
    public static class Table implements ITable {
        private ITable table;
        private String id;
        private boolean deleted;
        private List fields;

        public Table(ITable table) {
            this.table = table;
            // When the source has no field list, fields stays null, and getFields then returns
            // null instead of an empty list.
            if (table == null || table.getFields() == null) {
                return;
            }
            // Copying first means orderResource works on this list rather than on the list the
            // source table returned.
            this.fields = new ArrayList();
            this.fields.addAll(table.getFields());
            FreeQueryModule.getInstance().getCatalogTreeModule()
                    .orderResource(this.fields);
        }

        public Table(String id) {
            this.id = id;
            this.deleted = true;
        }

        public String getAlias() {
            return deleted ? "deleted" : table.getAlias();
        }

        public String getDesc() {
            return deleted ? "deleted" : table.getDesc();
        }

        public List<? extends IField> getFields() {
            // Deleted mode returns a new empty list on each call.
            return deleted ? new ArrayList() : fields;
        }

        public String getId() {
            return deleted ? id : table.getId();
        }

        public String getName() {
            return deleted ? "deleted" : table.getName();
        }

    }

    public List<DetectItem> loadDetectSettings() {
        return Detect.getInstance().loadSettings();
    }

    /**
     * Wraps the single data source name in a one-element array, which is the form Detect.before
     * takes.
     */
    public boolean beforeExecute(String dsName) {
        return Detect.getInstance().before(new String[] { dsName });
    }

    public void saveDetectSettings(ArrayList<DetectItem> items) {
        Detect.getInstance().saveSettings(items);
    }

    /**
     * For each id, this gathers the ids of documents that refer to that catalog element, plus the
     * param ids from the OfflineModule page settings. For business themes it also gathers
     * documents that refer to each business attribute of the theme. Ids are de-duplicated,
     * resolved to search results and sorted. A null or empty list returns an empty set.
     */
    public Set<ICatalogSearchResult> getReferencedResources(
            final List<String> idList) {
        Set<ICatalogSearchResult> result = new LinkedHashSet<ICatalogSearchResult>();
        if (idList != null && idList.size() > 0) {
            IMetadataModule metaModule = FreeQueryModule.getInstance()
                    .getMetadataModule();
            ICatalogTreeModule treeModule = FreeQueryModule.getInstance()
                    .getCatalogTreeModule();

            Set<String> retIds = new HashSet<String>();
            for (String id : idList) {
                ICatalogElement ce = treeModule.getCatalogElementById(id);
                // An id with no catalog element is skipped completely, including the offline and
                // theme lookups.
                if (ce == null) {
                    continue;
                }

                CategoryResource res = new CategoryResource(ce.getId(),
                        ce.getName(), ce.getAlias(), ce.getDesc(), ce.getType());

                // The second entry of the filter-type list is used as the set of referring types
                // to search.
                List<String> types = (List<String>) metaModule.getFilterTypes(
                        res).get(1);
                List<IDocument> docs = metaModule.searchReferringTo(res, types);
                if (docs != null && docs.size() > 0) {
                    for (IDocument doc : docs) {
                        retIds.add(doc.getId());
                    }
                }

                // 离线报表引用参数报表
                JSONArray jsonParams = JSONArray.fromArray(new String[] { id });
                // A remote call through RMIModule; the result is cast to an ArrayList of settings.
                ArrayList<Object> objParams = (ArrayList<Object>) RMIModule
                        .getInstance().getService("OfflineModule")
                        .execute("getPageParamSetting", jsonParams);
                if (objParams != null && objParams.size() > 0) {
                    JSONArray arrayParams = JSONArray.fromArray(objParams
                            .toArray());
                    for (int i = 0; i < arrayParams.length(); i++) {
                        // Each setting's "values" field is itself JSON text. Its paramId is added
                        // when it is not empty.
                        String offlineParamStr = arrayParams.getJSONObject(i)
                                .optString("values");
                        JSONObject offlineParamValue = JSONObject
                                .fromString(offlineParamStr);
                        String paramId = offlineParamValue.optString("paramId");
                        if (!StringUtil.isNullOrEmpty(paramId)) {
                            retIds.add(paramId);
                        }
                    }
                }

                // 查找引用主题域下业务属性的资源
                if (CatalogElementType.BUSINESS_THEME.name().equals(
                        ce.getType())) {
                    BusinessAttributeDAO attrDAO = FreeQueryDAOFactory
                            .getBusinessAttributeDAO();
                    List<BusinessAttribute> attrs = attrDAO
                            .findObjectsByThemeID(id);
                    for (BusinessAttribute attr : attrs) {
                        // Reuses ce, res, types and docs. This is safe because the outer loop
                        // assigns them again for the next id.
                        ce = treeModule.getCatalogElementById(attr.getId());
                        if (ce == null) {
                            continue;
                        }
                        res = new CategoryResource(ce.getId(), ce.getName(),
                                ce.getAlias(), ce.getDesc(), ce.getType());
                        types = (List<String>) metaModule.getFilterTypes(res)
                                .get(1);
                        docs = metaModule.searchReferringTo(res, types);
                        if (docs != null && docs.size() > 0) {
                            for (IDocument doc : docs) {
                                retIds.add(doc.getId());
                            }
                        }
                    }
                }
            }

            // Ids that the tree module cannot turn into a search result are dropped here.
            List<ICatalogSearchResult> retList = new ArrayList<ICatalogSearchResult>();
            for (String id : retIds) {
                ICatalogSearchResult r = treeModule
                        .getSearchResultByElementId(id);
                if (r != null) {
                    retList.add(r);
                }
            }

            // Sorts in descending order: type first, then alias, falling back to name when alias
            // is null. Both comparisons are case-sensitive. For example, type "B" sorts before
            // "A", and with equal types alias "b" sorts before "a".
            Collections.sort(retList, new Comparator<ICatalogSearchResult>() {
                public int compare(ICatalogSearchResult o1,
                        ICatalogSearchResult o2) {
                    ICatalogElement ce1 = o1.getCatalogElement();
                    ICatalogElement ce2 = o2.getCatalogElement();
                    String type1 = ce1.getType();
                    String type2 = ce2.getType();
                    int ret = type2.compareTo(type1);
                    if (ret == 0) {
                        String alias1 = ce1.getAlias() == null ? ce1.getName()
                                : ce1.getAlias();
                        String alias2 = ce2.getAlias() == null ? ce2.getName()
                                : ce2.getAlias();
                        ret = alias2.compareTo(alias1);
                    }
                    return ret;
                }
            });

            // The LinkedHashSet keeps the sorted order for the caller.
            result.addAll(retList);
        }
        return result;
    }

    /**
     * Reads the text of the first address child element under the first bi3server element in the
     * framework configuration. A value without "|" is cached and returned as is. A value with "|"
     * is treated as a comma-separated list of host|address entries and resolved for the current
     * request's server name.
     */
    public String getBI3ServerAddress() {
        // The cache is checked outside the lock, so a cached value is returned without
        // synchronizing.
        if (bi3ServerAddress != null) {
            return bi3ServerAddress;
        }

        String result = null;
        synchronized (this) {
            Document doc = FreeQueryModule.getInstance().getFramework()
                    .getFrameworkConfiguraion().getDocument();
            Element elemBI3Server = (Element) doc.getElementsByTagName(
                    "bi3server").item(0);
            if (elemBI3Server != null) {
                Node node;
                boolean flag = false;
                // Stops at the first element child named address. Text and comment nodes are
                // skipped.
                for (node = elemBI3Server.getFirstChild(); node != null; node = node
                        .getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE
                            && node.getNodeName().equals("address")) {
                        flag = true;
                        break;
                    }
                }
                // After the break, node is the address element. Without a break, flag stays false
                // and node is null, so the text is never read.
                if (flag && node.getFirstChild() != null) {
                    result = node.getFirstChild().getNodeValue();

                    if (result.indexOf("|") != -1) {
                        // All whitespace is removed, so "hostA|urlA, hostB|urlB" becomes two
                        // entries with no padding.
                        result = result.replaceAll("\\s", "");
                        String[] ret = result.split(",");
                        String requestName = FreeQueryModule.getInstance()
                                .getStateModule().getRequest().getServerName();
                        for (int i = 0; i < ret.length; i++) {
                            // The first entry whose host prefix matches the request's server name
                            // wins; otherwise the last entry is used. With
                            // "hostA|urlA,hostB|urlB", host hostB gives urlB, and any unknown host
                            // also gives urlB.
                            if (ret[i].startsWith(requestName + "|")
                                    || i == ret.length - 1) {
                                // If the last entry has no "|", indexOf returns -1 and the whole
                                // entry is used. So "hostA|urlA,urlB" gives urlB as the default.
                                result = ret[i].substring(ret[i].indexOf("|") + 1);
                                break;
                            }
                        }
                        // chosen by the host of this request: not kept for the others
                        return result;
                    }
                }
            }
        }

        // Stores a null result as well, so an unconfigured address is looked up again on the next
        // call.
        bi3ServerAddress = result;

        return result;
    }

    /**
     * Sets each key=value line, then removes the keys in deleteKeys, then saves. Because deletes
     * run after sets, a key that is both set and deleted ends up deleted. When lines is null or
     * empty, nothing is done, and deleteKeys is not applied either.
     */
    public void saveToPropFile(final String fileName, final List<String> lines,
            final List<String> deleteKeys) {
        if (lines == null || lines.size() == 0) {
            return;
        }

        PropertiesUtil pu = new PropertiesUtil(fileName);

        for (String line : lines) {
            // The limit of 2 splits only at the first "=", so "a=b=c" stores key "a" with value
            // "b=c". Lines without "=" are skipped.
            String[] values = line.split("=", 2);
            if (values.length < 2) {
                continue;
            }

            String k = values[0].trim();
            String v = values[1].trim();
            pu.setValue(k, v);
        }

        if (deleteKeys != null) {
            for (String key : deleteKeys) {
                pu.deleteValue(key);
            }
        }

        pu.save();
    }

    /**
     * Produces the same key=value line format that saveToPropFile accepts, in the order getKeys
     * returns.
     */
    public List<String> loadFromPropFile(String fileName) {
        List<String> result = new ArrayList<String>();
        PropertiesUtil pu = new PropertiesUtil(fileName);

        Set<String> keys = pu.getKeys();
        for (String key : keys) {
            String value = pu.getValue(key);
            result.add(key + "=" + value);
        }
        return result;
    }

    public void setSessionAttribute(String key, String value) {
        FreeQueryModule.getInstance().getStateModule()
                .setSessionAttribute(key, value);
    }

    public String getSessionAttribute(String key) {
        return (String) FreeQueryModule.getInstance().getStateModule()
                .getSessionAttribute(key);
    }

    /**
     * Returns early, without an exception, when the thread is interrupted.
     */
    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends a request with a 3-second connect timeout and collects each response line as a string
     * in a JSON array. The array's text is returned as the single element. Any status other than
     * 200 is logged, and the result is an empty array's text.
     */
    public String[] getRemoteText(String remoteUrl) {
        String[] ret = new String[1];
        JSONArray jsonArr = new JSONArray();
        String str = "";
        HttpURLConnection conn = null;
        BufferedReader in = null;
        try {
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((str = in.readLine()) != null) {
                    jsonArr.put(str);
                }
            } else {
                log.info("connection timeout");
            }
        } catch (Exception e) {
            log.info("Can Not Get Remote Text");
            // The finally block runs before this return completes, so ret[0] is still set, holding
            // any lines read before the failure.
            return ret;
        } finally {
            ret[0] = jsonArr.toString();
            IOUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Level names match case-insensitively. An unknown or null level logs at info.
     */
    public void log(String message, String level) {
        if ("TRACE".equalsIgnoreCase(level)) {
            log.trace(message);
        } else if ("DEBUG".equalsIgnoreCase(level)) {
            log.debug(message);
        } else if ("WARN".equalsIgnoreCase(level)) {
            log.warn(message);
        } else if ("ERROR".equalsIgnoreCase(level)) {
            log.error(message);
        } else if ("FATAL".equalsIgnoreCase(level)) {
            log.fatal(message);
        } else {
            log.info(message);
        }
    }

    /**
     * Returns the license expiration once the current time is past the expiration day minus 10
     * days; otherwise it returns null. For an expiration on day D, the string is returned from the
     * start of day D-10 onward. A missing or unparsable expiration returns null.
     */
    public String checkLicenseExpiration() {
        boolean isExpired = false;
        int offsetDays = 10;
        JSONObject info = getLicenseInfo();

        // Expiration is present only when at least one License element had a parsable date.
        String expiration = info.optString("expiration", null);
        if (expiration == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date expirDate = sdf.parse(expiration);
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c2.setTime(expirDate);
            c2.add(Calendar.DAY_OF_MONTH, -offsetDays);

            isExpired = c2.before(c1);
        } catch (ParseException e) {
            log.error(e.getMessage(),e);
        }

        return isExpired ? expiration : null;
    }

    public String getLicensee() {
        JSONObject info = getLicenseInfo();
        String licensee = info.optString("licensee", "");
        return licensee;
    }

    public String getLicenseAuthType() {
        JSONObject info = getLicenseInfo();
        // Defaults to "evaluation" when the content has no type, including when there is no
        // license content at all.
        String type = info.optString("type", "evaluation");
        return type;
    }
    
    /**
     * Defaults to 0 when the content has no SessionCount component.
     */
    public int getLicenseSessionCount(){
    	JSONObject info = getLicenseInfo();
    	int result = info.optInt("sessionCount", 0);
    	return result;
    }
    
    /**
     * Scans the license content with regexes to get unit counts for four components and the
     * licensee and type of the AuthorizedUsers component. It parses the content as XML for the
     * expiration dates. The result always has hasLicense; the other keys appear only when they are
     * found. The object is cached in the static field for later calls.
     */
    public JSONObject getLicenseInfo() {
        if (licenseInfo != null) {
            return licenseInfo;
        }

        JSONObject licenseInfo = new JSONObject();
        String content = FrameworkConfiguration.getInstance().getLicenseContent();
        if (!StringUtil.isNullOrEmpty(content)) {
            licenseInfo.put("hasLicense", true);

            // Matches whitespace, then component="SessionCount", then lazily reaches the nearest
            // following whitespace plus units="..." and captures the quoted value as a base-10
            // integer.
            Matcher m = Pattern.compile("\\s+component=\"SessionCount\".+?\\s+units=\"([^\"]+)\"").matcher(content);
            if (m.find()) {
            	licenseInfo.put("sessionCount", Integer.parseInt(m.group(1),10));
            }
            
            m = Pattern.compile("\\s+component=\"ReportCount\".+?\\s+units=\"([^\"]+)\"").matcher(content);
            if (m.find()) {
                licenseInfo.put("reportCount", Integer.parseInt(m.group(1),10));
            }

            m = Pattern.compile("\\s+component=\"Mobile\".+?\\s+units=\"([^\"]+)\"").matcher(content);
            if (m.find()) {
                licenseInfo.put("mobile", Integer.parseInt(m.group(1), 10));//移动端接入授权数
            }
            
            m = Pattern.compile("\\s+component=\"AuthorizedUsers\".+?\\s+units=\"([^\"]+)\"").matcher(content);
            if (m.find()) {
                licenseInfo.put("authorizedUsers", Integer.parseInt(m.group(1), 10));//用户授权数
            }

            Document doc = XmlUtility.parse(content);
            NodeList nodes = doc.getElementsByTagName("License");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c1 = null;
            // Keeps the earliest date among all License elements. If they expire on E1 and on a
            // later E2, "expiration" is E1. Attributes that fail to parse are printed and skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                String expiration = node.getAttribute("expiration");

                try {
                    Date expirDate = sdf.parse(expiration);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(expirDate);
                    if (c1 == null || c2.before(c1)) {
                        c1 = c2;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (c1 != null) {
                licenseInfo.put("expiration", sdf.format(c1.getTime()));
            }
            // Uses the same lazy pattern as the unit counts, capturing the first licensee
            // attribute after the AuthorizedUsers component.
            m = Pattern.compile(
                    "\\s+component=\"AuthorizedUsers\".+?\\s+licensee=\"([^\"]+)\"").matcher(content);//用户
            if (m.find()) {
                licenseInfo.put("licensee", m.group(1));
            }
            m = Pattern.compile(
                    "\\s+component=\"AuthorizedUsers\".+?\\s+type=\"([^\"]+)\"").matcher(content);
            if (m.find()) {
                licenseInfo.put("type", m.group(1));
            }
        } else {
            licenseInfo.put("hasLicense", false);
        }

        CommonService.licenseInfo = licenseInfo;

        return licenseInfo;
    }

    /**
     * Returns each system property as a two-element [key, value] list, sorted by key without
     * regard to case. String.valueOf turns any non-string entry into text.
     */
    public List<List<String>> getSystemProperties() {
        Properties properties = System.getProperties();
        List<List<String>> result = new ArrayList<List<String>>();
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            List<String> temp = new ArrayList<String>();
            temp.add(key);
            temp.add(value);
            result.add(temp);
        }
        Collections.sort(result, new Comparator<List<String>>() {

            public int compare(List<String> attr1, List<String> attr2) {
                String key1 = attr1.get(0);
                String key2 = attr2.get(0);
                return key1.compareToIgnoreCase(key2);
            }
        });

        return result;
    }
    
    /**
     * Clears the GbkJsp and CssUtil caches and then asks the JVM to collect garbage. The static
     * license and address caches in this class are left as they are.
     */
    public void clearClientCache(){
    	GbkJsp.clearCache();
    	CssUtil.clearCache();
    	
    	System.gc();
    }
}
