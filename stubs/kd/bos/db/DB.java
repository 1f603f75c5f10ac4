// Stand-in for the host platform's database access: runs SQL on one H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Every route goes to the same H2 database. Its JDBC URL is the system property {@code gai.db.url}
 * (default {@code jdbc:h2:mem:gai;DB_CLOSE_DELAY=-1}), read on first use, when the classpath
 * resource {@code /schema.sql} is also run (H2's RUNSCRIPT). One connection stays open for the life
 * of the JVM, so an in-memory database is never dropped; each call uses its own connection in
 * auto-commit mode. SQL runs as given with the parameters bound in order (a null array means
 * none). Failures come out as RuntimeExceptions.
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
            ps.setObject(i + 1, params[i]);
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
        try (Statement st = con.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
        keeper = con;
        url = jdbcUrl;
    }
}
