// Stand-in for the host platform's database access: runs SQL on one H2 database.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Every route goes to the same H2 database. Its JDBC URL is the system property {@code gai.db.url}
 * (default {@code jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1}), read on first use, when the classpath
 * resource {@code /schema.sql} is also run (split on ';'). One connection stays open for the life
 * of the JVM, so an in-memory database is never dropped; each call uses its own connection in
 * auto-commit mode. SQL runs as given with the parameters bound in order (a null array means
 * none; a java.util.Date is bound as a Timestamp). Failures come out as RuntimeExceptions.
 */
public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1";

    private static volatile String url;
    private static Connection keeper;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /**
     * Runs an INSERT, UPDATE or DELETE (or DDL) and returns the update count.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("update failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /**
     * Runs an INSERT and returns the key the database generated for the new row (0 when none).
     */
    public static long insert(DBRoute route, String sql, Object[] params) {
        try (Connection con = connection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("insert failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static Connection connection() throws SQLException {
        if (url == null) {
            init();
        }
        return DriverManager.getConnection(url);
    }

    private static synchronized void init() throws SQLException {
        if (url != null) {
            return;
        }
        String jdbcUrl = System.getProperty("gai.db.url", DEFAULT_URL);
        Connection con = DriverManager.getConnection(jdbcUrl);
        String schema = readSchema();
        try (Statement st = con.createStatement()) {
            for (String statement : schema.split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
        keeper = con;
        url = jdbcUrl;
    }

    private static String readSchema() {
        try (InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                throw new IllegalStateException("classpath resource /schema.sql not found");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Comment lines are dropped so that a ';' inside a comment cannot split a statement.
            StringBuilder sb = new StringBuilder();
            for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.trim().startsWith("--")) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /schema.sql", e);
        }
    }
}
