// Stand-in machinery behind the host platform's ORM helpers (QueryServiceHelper,
// BusinessDataServiceHelper, DeleteServiceHelper): turns entity/property requests into SQL on the
// stand-in database. Not a platform class; only the stand-ins call it.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Mapping: entity {@code x} is table {@code t_x}; property {@code p} is column {@code f} + p
 * without underscores ({@code file_path} -> {@code ffilepath}, {@code id} -> {@code fid}).
 * {@code entry.field} reads the entry's table, named in the classpath resource
 * {@code /entry-tables.properties} ({@code entity.entry=table}), LEFT JOINed on
 * {@code entry.fid = main.fid}; in an entry, {@code id} is the row's own key {@code fentryid}.
 * Loaded rows carry each column under its name without the leading f ({@code ffilepath} ->
 * {@code filepath}, which DynamicObject also finds as {@code file_path}); an entry row's
 * {@code fentryid} is its {@code id} and its parent link {@code fid} is left out.
 */
public final class StandInOrm {

    private static final DBRoute ROUTE = DBRoute.of("orm");
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final String MAIN_ALIAS = "m";

    private static volatile Properties entryTables;

    private StandInOrm() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        final SqlBuilder b = new SqlBuilder(entity);
        final List<String> keys = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : splitFields(selectFields)) {
            keys.add(field);
            columns.add(b.column(field));
        }
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("no fields selected from " + entity);
        }
        String where = b.where(filters);
        String sql = "SELECT " + String.join(", ", columns) + b.from() + where;
        return DB.query(ROUTE, sql, b.params.toArray(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < keys.size(); i++) {
                    row.set(keys.get(i), value(rs, i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        SqlBuilder b = new SqlBuilder(entity);
        String where = b.where(filters);
        String sql = "SELECT 1" + b.from() + where + " FETCH FIRST 1 ROWS ONLY";
        return DB.query(ROUTE, sql, b.params.toArray(), ResultSet::next);
    }

    /**
     * The main row of that key with every column, plus each entry of the entity as a collection
     * ordered by fentryid; null when there is no such row.
     */
    public static DynamicObject loadSingle(Object pk, final String entity) {
        final String table = table(entity);
        DynamicObject main = DB.query(ROUTE, "SELECT * FROM " + table + " WHERE fid = ?", new Object[]{pk}, rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject row = new DynamicObject();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String column = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                Object value = value(rs, i);
                row.set(property(column), value);
                if ("fid".equals(column)) {
                    row.setPkValue(value == null ? null : ((Number) value).longValue());
                }
            }
            return row;
        });
        if (main == null) {
            return null;
        }
        Object id = main.getPkValue();
        for (Map.Entry<String, String> entry : entries(entity).entrySet()) {
            DynamicObjectCollection rows = DB.query(ROUTE,
                    "SELECT * FROM " + entry.getValue() + " WHERE fid = ? ORDER BY fentryid", new Object[]{id}, rs -> {
                        DynamicObjectCollection list = new DynamicObjectCollection();
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            DynamicObject row = new DynamicObject();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                String column = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                                if ("fid".equals(column)) {
                                    continue;
                                }
                                Object value = value(rs, i);
                                if ("fentryid".equals(column)) {
                                    row.set("id", value);
                                    row.setPkValue(value == null ? null : ((Number) value).longValue());
                                } else {
                                    row.set(property(column), value);
                                }
                            }
                            list.add(row);
                        }
                        return list;
                    });
            main.set(entry.getKey(), rows);
        }
        return main;
    }

    /**
     * Deletes the main rows matching the filters and their entry rows; returns the number of main
     * rows deleted.
     */
    public static int delete(String entity, QFilter[] filters) {
        SqlBuilder b = new SqlBuilder(entity);
        String where = b.where(filters);
        String sql = "SELECT DISTINCT " + MAIN_ALIAS + ".fid" + b.from() + where;
        List<Object> ids = DB.query(ROUTE, sql, b.params.toArray(), rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        if (ids.isEmpty()) {
            return 0;
        }
        String in = " WHERE fid IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        for (String entryTable : entries(entity).values()) {
            DB.update(ROUTE, "DELETE FROM " + entryTable + in, ids.toArray());
        }
        return DB.update(ROUTE, "DELETE FROM " + table(entity) + in, ids.toArray());
    }

    // ------------------------------------------------------------------------------------------

    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        if (fields == null) {
            return list;
        }
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                list.add(f.trim());
            }
        }
        return list;
    }

    private static String table(String entity) {
        return "t_" + name(entity);
    }

    private static String column(String property) {
        return "f" + name(property).replace("_", "");
    }

    /**
     * Column name to the property key a loaded row carries: the column without its leading f.
     */
    private static String property(String column) {
        return column.startsWith("f") && column.length() > 1 ? column.substring(1) : column;
    }

    private static String name(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a valid entity or property name: " + name);
        }
        return name.toLowerCase(Locale.ROOT);
    }

    private static Object value(ResultSet rs, int index) throws SQLException {
        int type = rs.getMetaData().getColumnType(index);
        if (type == Types.CLOB || type == Types.NCLOB) {
            return rs.getString(index);
        }
        return rs.getObject(index);
    }

    /**
     * Entry name to entry table, for the entries of one entity, in name order.
     */
    private static Map<String, String> entries(String entity) {
        String prefix = name(entity) + ".";
        Map<String, String> map = new LinkedHashMap<>();
        Properties props = entryTables();
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), props.getProperty(key).trim());
            }
        }
        return map;
    }

    private static Properties entryTables() {
        Properties props = entryTables;
        if (props == null) {
            props = new Properties();
            try (InputStream in = StandInOrm.class.getResourceAsStream("/entry-tables.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read /entry-tables.properties", e);
            }
            entryTables = props;
        }
        return props;
    }

    /**
     * Builds the FROM clause with the entry joins that the selected and filtered properties need, and collects the filter values as parameters.
     */
    private static final class SqlBuilder {

        private final String entity;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final List<Object> params = new ArrayList<>();

        SqlBuilder(String entity) {
            this.entity = name(entity);
        }

        String column(String property) {
            int dot = property.indexOf('.');
            if (dot < 0) {
                return MAIN_ALIAS + "." + StandInOrm.column(property);
            }
            String entry = name(property.substring(0, dot));
            String field = property.substring(dot + 1);
            String alias = joins.get(entry);
            if (alias == null) {
                if (entries(entity).get(entry) == null) {
                    throw new IllegalArgumentException("entity " + entity + " has no entry " + entry
                            + " in /entry-tables.properties");
                }
                alias = "e" + joins.size();
                joins.put(entry, alias);
            }
            String col = "id".equalsIgnoreCase(field) ? "fentryid" : StandInOrm.column(field);
            return alias + "." + col;
        }

        String from() {
            StringBuilder sb = new StringBuilder(" FROM ").append(table(entity)).append(' ').append(MAIN_ALIAS);
            Map<String, String> tables = entries(entity);
            for (Map.Entry<String, String> join : joins.entrySet()) {
                String alias = join.getValue();
                sb.append(" LEFT JOIN ").append(tables.get(join.getKey())).append(' ').append(alias)
                        .append(" ON ").append(alias).append(".fid = ").append(MAIN_ALIAS).append(".fid");
            }
            return sb.toString();
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter == null) {
                        continue;
                    }
                    for (QFilter.Condition c : filter.conditions()) {
                        parts.add(condition(c));
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        private String condition(QFilter.Condition c) {
            String col = column(c.property);
            switch (c.cp) {
                case "=":
                    params.add(c.value);
                    return col + " = ?";
                case "!=":
                    params.add(c.value);
                    return col + " <> ?";
                case "in": {
                    List<Object> values = values(c.value);
                    if (values.isEmpty()) {
                        return "1 = 0";
                    }
                    params.addAll(values);
                    return col + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
                }
                default:
                    // Any other operator throws here, unlike the platform's ORM, whose filters
                    // also accept comparison operators such as > and like.
                    throw new IllegalArgumentException("unsupported QFilter operator: " + c.cp);
            }
        }

        private List<Object> values(Object value) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                int n = Array.getLength(value);
                for (int i = 0; i < n; i++) {
                    list.add(Array.get(value, i));
                }
            } else {
                list.add(value);
            }
            return list;
        }
    }
}
