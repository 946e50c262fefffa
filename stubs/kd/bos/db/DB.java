/*
 * Stand-in for the host platform's database access: JDBC on H2, one database per route, tenant and
 * account of the current request context. The URL is the system property kd.db.url with {route},
 * {tenant} and {account} filled in; on first use a database runs its route's schema, the
 * classpath resource dbscript/<route>.sql. SQL errors come out as XdbException.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.xdb.exception.XdbException;

public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:{route}_{tenant}_{account};DB_CLOSE_DELAY=-1";

    private static final Set<String> INITIALIZED = new HashSet<>();

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new XdbException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route);
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.execute();
        } catch (Exception e) {
            throw new XdbException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (Exception e) {
            throw new XdbException(e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws Exception {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static Connection connect(DBRoute route) throws Exception {
        RequestContext context = RequestContext.get();
        String url = System.getProperty("kd.db.url", DEFAULT_URL)
                .replace("{route}", route.getRouteKey())
                .replace("{tenant}", context.getTenantId())
                .replace("{account}", context.getAccountId());
        Connection connection = DriverManager.getConnection(url);
        synchronized (INITIALIZED) {
            if (!INITIALIZED.contains(url)) {
                try (PreparedStatement schema = connection.prepareStatement(
                        "RUNSCRIPT FROM 'classpath:/dbscript/" + route.getRouteKey() + ".sql'")) {
                    schema.execute();
                }
                INITIALIZED.add(url);
            }
        }
        return connection;
    }
}
