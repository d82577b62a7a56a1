/*
 * Opens a database connection through an SSH local port forward. open creates a fresh JSch session
 * and forwards a system-chosen local port (port 0) to port 3306 on the remote loopback. It then
 * connects over JDBC to that local port, with values from CloudSyncSupport settings overriding the
 * built-in defaults. The returned RemoteContext owns both the session and the connection, and
 * nothing is shared between calls, so each caller must close its own context, for example with
 * try-with-resources.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * CloudTunnelManager
 *
 * 每次调用 open() 会新建 Session + 本地端口转发 + Connection，使用完毕后必须 close()。
 */
public final class CloudTunnelManager {
    private static final String SSH_HOST = "203.0.113.10";
    private static final int SSH_PORT = 7822;
    private static final String SSH_USER = "root";
    private static final String SSH_PWD = "<SSH_PASSWORD>";
    private static final String MYSQL_URL_TEMPLATE = "jdbc:mysql://127.0.0.1:%d/taostyle?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=America/Montreal";
    private static final String MYSQL_USER = "root";
    private static final String MYSQL_PWD = "<MYSQL_PASSWORD>";

    private CloudTunnelManager() {}

    /**
     * Holds one session, its forwarded port and one connection. close releases the connection
     * before the session, and a second close does nothing because the fields are nulled.
     */
    public static final class RemoteContext implements AutoCloseable {
        private Session session;
        private int localPort;
        private Connection conn;

        private RemoteContext(Session session, int localPort, Connection conn) {
            this.session = session;
            this.localPort = localPort;
            this.conn = conn;
        }

        public Connection getConnection() {
            return conn;
        }

        public int getLocalPort() {
            return localPort;
        }

        @Override
        public void close() {
            // Close errors are ignored so that the session is still disconnected.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignore) {
                }
            }
            if (session != null && session.isConnected()) {
                try {
                    session.disconnect();
                } catch (Exception ignore) {
                }
            }
            conn = null;
            session = null;
            localPort = 0;
        }
    }

    /**
     * 建立 Session + 端口转发 + Connection（每次新建）。
     */
    public static RemoteContext open() throws JSchException, SQLException, ClassNotFoundException {
        JSch jsch = new JSch();
        // Each value is looked up in CloudSyncSupport settings with the constant as the fallback;
        // a non-numeric sshPort makes parseInt throw NumberFormatException.
        Session session = jsch.getSession(CloudSyncSupport.setting("sshUser", SSH_USER), CloudSyncSupport.setting("sshHost", SSH_HOST),
                Integer.parseInt(CloudSyncSupport.setting("sshPort", String.valueOf(SSH_PORT))));
        session.setPassword(CloudSyncSupport.setting("sshPassword", SSH_PWD));

        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);

        // The SSH connect times out after 10 seconds.
        session.connect(10000);

        // opened records success. Any failure after connect, such as a missing driver or a refused
        // login, lets finally disconnect the session; on success the session passes to the
        // context.
        boolean opened = false;
        try {
            // 本地随机端口 -> 远端 127.0.0.1:3306
            int localPort = session.setPortForwardingL(0, "127.0.0.1", 3306);

            // The template's only format argument is the forwarded local port.
            String url = String.format(MYSQL_URL_TEMPLATE, localPort);
            // If the driver class is absent, ClassNotFoundException propagates and the session is
            // dropped.
            Class.forName(CloudSyncConstants.MYSQL_DRIVER);

            Connection conn = DriverManager.getConnection(url, CloudSyncSupport.setting("mysqlUser", MYSQL_USER),
                    CloudSyncSupport.setting("mysqlPassword", MYSQL_PWD));

            RemoteContext ctx = new RemoteContext(session, localPort, conn);
            opened = true;
            return ctx;
        } finally {
            if (!opened) {
                session.disconnect();
            }
        }
    }
}
