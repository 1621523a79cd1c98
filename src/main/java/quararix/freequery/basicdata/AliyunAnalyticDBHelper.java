/*
 * Supports an analytic database reached over JDBC: one method turns "show tables" rows into
 * JDBCTable entries, and the other puts an engine hint, read from the driver URL's query string,
 * in front of SQL.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import quararix.util.StringUtil;

public class AliyunAnalyticDBHelper {

    public enum Engine {
        COMPUTENODE, MPP;

        /**
         * Matches constant names exactly and by case, so any other value, null included, gives
         * null.
         */
        public static Engine toEnum(String value) {
            for (Engine v : Engine.values()) {
                if (v.name().equals(value)) return v;
            }
            return null;
        }
    }

    public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException {
        // The literal text "null" counts as no schema.
        if (StringUtil.isNullOrEmpty(schema) || "null".equals(schema))
            schema = null;

        List<JDBCTable> tables = new ArrayList<>();
        Statement stat = conn.createStatement();
        // The schema is not sent in the query; it is only stored on each table.
        ResultSet rs = stat.executeQuery("show tables");
        while (rs.next()) {
            String tableName = rs.getString("TABLE_NAME");
            tables.add(new JDBCTable(schema, tableName, JDBCTable.Type.TABLE, null));
        }
        stat.close();

        return tables;
    }

    /**
     * 设置数据访问引擎。从driverUrl的engine参数中读取设置信息。
     *
     * @param sql       sql语句
     * @param driverUrl 连接地址，"?"之后可带engine参数，如engine=MPP
     * @return 新的sql
     */
    public static String dealEngine(String sql, String driverUrl) {
        if (StringUtil.isNullOrEmpty(sql))
            return sql;

        // 防止在sql之后调用本方法出现重复的"/*+engine=MPP*/"
        if (sql.startsWith("/*+engine="))
            return sql;

        Engine engine = null;
        if (!StringUtil.isNullOrEmpty(driverUrl) && driverUrl.contains("?") && driverUrl.contains("engine=")) {
            String paramStr = driverUrl.split("\\?")[1];
            String[] params = paramStr.split("&");
            for (String param : params) {
                String[] split = param.split("=");
                // A parameter such as "engine=a=b" splits into three parts and is skipped, and a
                // later engine parameter wins; for "db?a=1&engine=MPP" the result is MPP.
                if (split.length == 2 && split[0].equals("engine"))
                    engine = Engine.toEnum(split[1]);
            }
        } else
            engine = null;

        if (engine == null)
            return sql;

        if (sql.contains("/*+engine=COMPUTENODE*/") || sql.contains("/*+engine=MPP*/")) {
            sql = sql.replaceAll("/\\*\\+engine=(MPP|COMPUTENODE)\\*/", "");
        }
        String engineSql = String.format("/*+engine=%s*/\n", engine.name());
        return engineSql + sql;
    }
}
