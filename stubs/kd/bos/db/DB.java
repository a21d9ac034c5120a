// Stand-in for the host platform's DB: runs the given SQL on an in-memory H2 database (one per
// route) whose tables come from schema.sql in stubs/.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

public class DB {
    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();

    public static synchronized Connection connection(DBRoute route) throws SQLException {
        String url = "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1;MODE=MySQL";
        Connection c = DriverManager.getConnection(url);
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
                "select count(*) from information_schema.tables where table_schema = 'PUBLIC'")) {
            rs.next();
            if (rs.getInt(1) == 0) {
                try (InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) st.execute(sql);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        return c;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (TIMEOUT.get() != null) ps.setQueryTimeout(TIMEOUT.get());
        for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(route); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection c = connection(route); PreparedStatement ps = prepare(c, sql, null); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The algoKey argument is ignored here, and every row is read into memory before the
     * connection closes; the platform's DataSet reads rows as they are consumed and holds its
     * resources until closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = connection(route); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            String[] names = new String[n];
            for (int i = 0; i < n; i++) names[i] = rs.getMetaData().getColumnLabel(i + 1).toLowerCase();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            return DataSet.of(new RowMeta(names), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Statements of this thread time out after the given seconds until the handle closes. */
    public static QueryTimeout timeout(int seconds) {
        Integer before = TIMEOUT.get();
        TIMEOUT.set(seconds);
        return () -> TIMEOUT.set(before);
    }
}
