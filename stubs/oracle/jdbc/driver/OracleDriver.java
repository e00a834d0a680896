package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the server-side JDBC driver: the session's one connection, autocommit off, on
 * Apache Derby embedded at the URL in system property oracle.session.url.
 */
public class OracleDriver {
    private static Connection connection;

    public Connection defaultConnection() throws SQLException {
        synchronized (OracleDriver.class) {
            if (connection == null) {
                connection = DriverManager.getConnection(
                    System.getProperty("oracle.session.url", "jdbc:derby:memory:session;create=true"));
                connection.setAutoCommit(false);
            }
            return connection;
        }
    }
}
