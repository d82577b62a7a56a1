/*
 * Connects this client's local database to a remote MySQL store reached through an SSH tunnel, and
 * keeps the table layouts on both sides in step. CloudTunnelManager.open returns a RemoteContext
 * that owns both the SSH session and the JDBC connection, so callers should hold it in
 * try-with-resources. RemoteSchemaEnsurer and LocalSchemaEnsurer create missing tables and add
 * missing columns; remote tables are keyed per tenant by (person_id, local_id). A local meta table
 * stores per-license first-init markers. compareConfigVersions compares the newest product
 * modification times on both sides to decide whether remote configuration should replace local
 * data.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;

public final class CloudSyncSupport {

    // SSH 配置
    private static final String SSH_HOST = "203.0.113.10";
    /**
     * These SSH constants are fallbacks only: openSshTunnel reads the sshHost, sshPort, sshUser
     * and sshPassword settings first and uses a constant only when that setting is absent or
     * blank.
     */
    private static final int SSH_PORT = 7822;
    private static final String SSH_USER = "root";
    private static final String SSH_PWD = "<SSH_PASSWORD>";

    // MySQL 配置
    private static final String MYSQL_URL_TEMPLATE =
            "jdbc:mysql://127.0.0.1:%d/taostyle?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=America/Montreal";
    /**
     * Fallbacks for the mysqlUser and mysqlPassword settings; the %d in the URL template is filled
     * by open with the local port that the tunnel forwards, so the driver always connects to the
     * loopback address.
     */
    private static final String MYSQL_USER = "root";
    private static final String MYSQL_PWD = "<MYSQL_PASSWORD>";

    // 简单元数据表（首启标记）
    private static final String META_TABLE = "CLOUDSYNC_META";
    /**
     * MKEY is the primary key (at most 64 characters, enough for initKey values) and MTS holds the
     * timestamp; ensureLocalMetaTable creates the table with these columns.
     */
    private static final String META_COL_KEY = "MKEY";
    private static final String META_COL_TS = "MTS";

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private CloudSyncSupport() {}

    /** The cloud connection setting of this key in CustOpts, or the fallback when it is absent or blank. */
    static String setting(String key, String fallback) {
        // Any stored object is turned into text with toString and trimmed; null, empty or
        // whitespace-only values give the fallback. For example, a stored "  7822 " gives "7822",
        // and "   " gives the fallback.
        Object value = CustOpts.custOps.getValue(key);
        return value == null || value.toString().trim().isEmpty() ? fallback : value.toString().trim();
    }

    /**
     * 解析“从云端下载配置”时实际使用的租户 person_id。
     *
     * <p>优先使用当前租户；若当前租户在云端无任何 Product 配置，则回退到模板租户 10093。</p>
     */
    public static int resolveConfigDownloadPersonId(Connection remoteConn, int currentPersonId) throws SQLException {
        // The current tenant wins as soon as it has at least one remote Product row; only a tenant
        // with no rows at all is redirected to the template tenant.
        if (remoteHasAnyConfigData(remoteConn, currentPersonId)) {
            return currentPersonId;
        }
        return CloudSyncConstants.TEMPLATE_PERSON_ID;
    }

    /**
     * 判断指定租户在远端是否存在配置数据。
     *
     * <p>这里只以 Product 表存在记录作为“已有配置”的判定依据。</p>
     */
    public static boolean remoteHasAnyConfigData(Connection remoteConn, int personId) throws SQLException {
        // Counts every row for the tenant, including rows whose deleted flag is set, so a tenant
        // whose products are all deleted still counts as having configuration.
        final String sql = "SELECT COUNT(*) FROM Product WHERE person_id = ?";
        try (PreparedStatement ps = remoteConn.prepareStatement(sql)) {
            ps.setInt(1, personId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row; the rs.next() check only guards against a driver
                // that returns none, which would also give false.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    // ====== 首次初始化判定：以本地 META 表中的标记为准；未设置则视为首次初始化 ======
    private static String initKey(int personId){ return "INIT_DONE_" + personId; }
    /** 读取首启标记；本地 META 表里无标记即视为首启。 */
    public static boolean isFirstInit() {
        final int pid;
        // Any failure here counts as first init, whether the license is null, empty or not
        // numeric, so a client without a license never reads the meta table.
        try { pid = Integer.parseInt(BarOption.getLicense()); } catch (Throwable t) {
            // 授权号尚未配置，按首次初始化处理
            return true;
        }
        // hasLocalMetaKey returns false on any SQLException, so a meta table that cannot be
        // created or read also makes this report a first init.
        return !hasLocalMetaKey(initKey(pid));
    }
    // 设置初始化完成标记到本地 META（仅首启时调用一次即可）
    public static void markInitDone() throws SQLException {
        // Unlike isFirstInit, a missing or non-numeric license is not caught here:
        // NumberFormatException reaches the caller, and no marker is written.
        final int pid = Integer.parseInt(BarOption.getLicense());
        // The table must exist before setLocalMetaTs runs its UPDATE/INSERT, which would otherwise
        // fail.
        ensureLocalMetaTable();
        // Only the presence of a non-null timestamp is checked later; the time stored is the
        // current wall-clock time. Calling this again for the same license only refreshes that
        // value.
        setLocalMetaTs(initKey(pid), new Timestamp(System.currentTimeMillis()));
    }

    /**
     * 比较本地商品版本与远端商品版本。
     *
     * <p>用于“本地是否需要被远端配置覆盖”的判定。</p>
     */
    public static ConfigVersion compareConfigVersions() throws Exception {
        // Fails with IllegalStateException before any query if the local database cannot be
        // prepared, and it does so without opening the tunnel.
        ensureLocalDbReady();
        final int personId = Integer.parseInt(BarOption.getLicense());
        // MAX over an empty PRODUCT table returns one row holding NULL, so local stays null; rows
        // that were never updated carry the LAST_MODIFIED column default that
        // ensureLocalProductSchema sets, not null.
        Timestamp local = null;
        try (Statement st = org.fentaro.client.platform.pimmodel.PIMDBModel.getReadOnlyStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(LAST_MODIFIED) FROM PRODUCT")) {
            if (rs.next()) local = rs.getTimestamp(1);
        }
        // The tunnel and MySQL connection live only for this comparison and are closed when the
        // block ends, even if a query throws.
        try (CloudTunnelManager.RemoteContext ctx = CloudTunnelManager.open()) {
            // The remote side is measured for the tenant that a download would actually use. For a
            // tenant with no remote Product rows, this is the template tenant.
            int remotePersonId = resolveConfigDownloadPersonId(ctx.getConnection(), personId);
            Timestamp remote = null;
            try (PreparedStatement ps = ctx.getConnection().prepareStatement(
                    "SELECT MAX(last_modified) FROM Product WHERE person_id = ?")) {
                ps.setInt(1, remotePersonId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) remote = rs.getTimestamp(1);
                }
            }
            // Carrying the resolved person id lets the caller download from the same tenant whose
            // timestamp was compared.
            return new ConfigVersion(local, remote, remotePersonId);
        }
    }

    /**
     * 配置覆盖判定结果。
     *
     * <p>{@link #shouldOverwrite()} 便于调用端直接判断是否应拉取远端配置。</p>
     */
    public static final class ConfigVersion {
        /**
         * null means the side had no rows, or no timestamp, in its PRODUCT table.
         */
        private final Timestamp local;
        private final Timestamp remote;
        private final int remotePersonId;

        private ConfigVersion(Timestamp local, Timestamp remote, int remotePersonId) {
            this.local = local;
            this.remote = remote;
            this.remotePersonId = remotePersonId;
        }

        public Timestamp getLocal() {
            return local;
        }

        public Timestamp getRemote() {
            return remote;
        }

        public int getRemotePersonId() {
            return remotePersonId;
        }

        public boolean shouldOverwrite() {
            // Worked cases: local null and remote set gives true; both set with remote later gives
            // true; equal times, remote earlier, or remote null all give false. The first clause
            // short-circuits, so remote.after is never called with a null local.
            return (local == null && remote != null) || (remote != null && remote.after(local));
        }
    }

    /**
     * Any SQLException, from creating or reading the table, is reported as "no marker" rather than
     * passed on.
     */
    private static boolean hasLocalMetaKey(String key) {
        try {
            ensureLocalMetaTable();
            return getLocalMetaTs(key) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The CREATE is attempted on every call; idempotence comes from treating the "already exists"
     * SQL states as success.
     */
    private static void ensureLocalMetaTable() throws SQLException {
        try (Statement st = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement()) {
            // The writable statement from PIMDBModel is used only to reach its connection; the DDL
            // runs on a separate statement created from it.
            Connection c = st.getConnection();
            final String create = "CREATE TABLE " + META_TABLE + " ( "
                    + META_COL_KEY + " VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + " " + META_COL_TS + " TIMESTAMP)";
            try (Statement s = c.createStatement()) {
                s.executeUpdate(create);
            } catch (SQLException e) {
                // In this case the method returns normally even though the table may not exist, so
                // a later read or write can still fail.
                if ("42504".equals(e.getSQLState())) return; // HSQLDB 只读/权限不足
                if ("42S01".equalsIgnoreCase(e.getSQLState()) // 表已存在（MySQL / 部分驱动）
                        || "X0Y32".equalsIgnoreCase(e.getSQLState())) { // 表对象已存在（Derby/HSQLDB 常见）
                    return; // 幂等处理：已存在则直接返回
                }
                // Any other SQL state, such as a syntax or connection error, reaches the caller.
                throw e;
            }
        }
    }

    /**
     * Returns null both when no row has this key and when the row's MTS column is NULL; callers
     * cannot tell these apart.
     */
    private static Timestamp getLocalMetaTs(String key) throws SQLException {
        try (Statement st = org.fentaro.client.platform.pimmodel.PIMDBModel.getReadOnlyStatement()) {
            Connection c = st.getConnection();
            String sql = "SELECT " + META_COL_TS + " FROM " + META_TABLE + " WHERE " + META_COL_KEY + "=?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getTimestamp(1);
                }
            }
        }
        return null;
    }

    private static void setLocalMetaTs(String key, Timestamp ts) throws SQLException {
        try (Statement st = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement()) {
            Connection c = st.getConnection();
            // Update-then-insert works as an upsert: an existing key only has its timestamp
            // replaced.
            String update = "UPDATE " + META_TABLE + " SET " + META_COL_TS + "=? WHERE " + META_COL_KEY + "=?";
            int updated;
            try (PreparedStatement ps = c.prepareStatement(update)) {
                ps.setTimestamp(1, ts);
                ps.setString(2, key);
                updated = ps.executeUpdate();
            }
            // Zero rows updated means the key is new, so it is inserted. Both statements run on
            // the same connection, one after the other.
            if (updated == 0) {
                String insert = "INSERT INTO " + META_TABLE + " (" + META_COL_KEY + ", " + META_COL_TS + ") VALUES (?,?)";
                try (PreparedStatement ps = c.prepareStatement(insert)) {
                    ps.setString(1, key);
                    ps.setTimestamp(2, ts);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** 安静关闭连接；本机 HSQLDB 服务器连接不关闭。 */
    public static void closeQuietly(Connection conn) {
        // A null connection is a no-op, so callers can pass an unopened connection from a finally
        // block.
        if (conn == null) return;
        try {
            String url = null;
            // If metadata or the URL cannot be read, url stays null and the connection is closed
            // normally.
            try {
                java.sql.DatabaseMetaData md = conn.getMetaData();
                if (md != null) url = md.getURL();
            } catch (Throwable ignored) {}
            if (url != null) {
                String u = url.toLowerCase();
                if (u.startsWith("jdbc:hsqldb:hsql://localhost") || u.startsWith("jdbc:hsqldb:hsql://127.0.0.1")) return;
            }
            // Any exception from close is swallowed, so this never throws.
            conn.close();
        } catch (Exception ignore) {}
    }
    /**
     * For a Connection argument Java picks the more specific overload above, so only Statements
     * and other resources reach this plain close.
     */
    public static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignore) {}
    }

    /** 读取可空整型并给默认值。 */
    public static int rsIntOrDefault(ResultSet rs, String col, int def) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell NULL from a stored
        // zero: NULL with def 5 gives 5, while a stored 0 gives 0.
        int v = rs.getInt(col);
        return rs.wasNull() ? def : v;
    }

    public static void psSetIntOrDefault(PreparedStatement ps, int idx, Integer v, int def) throws SQLException {
        // A null Integer is replaced before unboxing, so null with def 0 binds 0 and never throws
        // NullPointerException; a non-null value binds as is.
        ps.setInt(idx, (v == null) ? def : v);
    }

    public static void ensureLocalDbReady() {
        try {
            // Only a failure here, or a Throwable outside the inner try, turns into the
            // IllegalStateException below.
            org.fentaro.client.platform.pimmodel.PIMDBConnecter.instance.checkDatabase();
            try (Statement st = org.fentaro.client.platform.pimmodel.PIMDBModel.getReadOnlyStatement()) {
                // The probe query is best effort: any failure, including failure to obtain the
                // read-only statement, is ignored and the method still returns normally.
                st.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_TABLES");
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Callers that only need a yes/no, such as isFirstStartup, catch this and treat it as
            // "database not ready".
            throw new IllegalStateException("ensureLocalDbReady failed.", t);
        }
    }

    /**
     * Opens the remote side: an SSH session with local port forwarding, then a MySQL connection
     * through that forwarded port.
     */
    public static final class CloudTunnelManager {
        private CloudTunnelManager() {}

        /**
         * Owns both resources for one remote session; the connection is only usable while the SSH
         * session stays connected.
         */
        public static final class RemoteContext implements AutoCloseable {
            private final Session sshSession;
            private final Connection connection;

            private RemoteContext(Session sshSession, Connection connection) {
                this.sshSession = sshSession;
                this.connection = connection;
            }

            public Connection getConnection() {
                return connection;
            }

            @Override
            public void close() {
                // The connection is closed before the tunnel so the driver can still reach the
                // server while it shuts down; the reverse order would cut the link first.
                CloudSyncSupport.closeQuietly(connection);
                // Disconnect only when still connected, and ignore errors, so close never throws
                // and can be called more than once.
                if (sshSession != null && sshSession.isConnected()) {
                    try {
                        sshSession.disconnect();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        /**
         * 打开一次远端上下文：
         * 1) 打开 SSH 隧道；
         * 2) 通过隧道连接 MySQL；
         * 3) 返回可复用连接，调用结束后由调用方关闭。
         */
        public static RemoteContext open() throws Exception {
            Session session = null;
            try {
                // If this throws, session is still null and the catch block below only rethrows.
                session = openSshTunnel();
                // 动态端口转发：本地任意端口 -> 远端 127.0.0.1:3306
                int assignedPort = session.setPortForwardingL(0, "127.0.0.1", 3306);

                String mysqlUrl = String.format(MYSQL_URL_TEMPLATE, assignedPort);
                // Loads the MySQL Connector/J driver class so DriverManager can find it; if the
                // driver is not on the classpath this throws ClassNotFoundException and the tunnel
                // is torn down below.
                Class.forName("com.mysql.cj.jdbc.Driver");
                // User and password come from settings, with the constants as fallbacks, just like
                // the SSH values.
                Connection conn = DriverManager.getConnection(mysqlUrl, setting("mysqlUser", MYSQL_USER), setting("mysqlPassword", MYSQL_PWD));
                // From here the caller owns both the session and the connection and must close the
                // returned context.
                return new RemoteContext(session, conn);
            } catch (Exception ex) {
                // On any failure after the session connected, such as port forwarding, driver
                // loading or login, the session is disconnected so no tunnel is left open, then
                // the original exception is rethrown.
                if (session != null && session.isConnected()) {
                    try { session.disconnect(); } catch (Exception ignore) {}
                }
                throw ex;
            }
        }

        private static Session openSshTunnel() throws Exception {
            JSch jsch = new JSch();
            // A non-numeric sshPort setting makes parseInt throw NumberFormatException before any
            // network work; open rethrows it unchanged.
            Session session = jsch.getSession(setting("sshUser", SSH_USER), setting("sshHost", SSH_HOST),
                    Integer.parseInt(setting("sshPort", String.valueOf(SSH_PORT))));
            // Password authentication is the only method configured on this session.
            session.setPassword(setting("sshPassword", SSH_PWD));

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no"); // 关闭 host key 严格校验
            session.setConfig(config);

            // 连接超时（毫秒）
            session.connect(10000);
            // connect above blocks for at most 10 000 ms and throws on failure, so a session
            // returned here is connected.
            return session;
        }
    }

    /**
     * Each ensure method creates its table if the current MySQL schema lacks it and then adds
     * columns that older copies of the table may lack.
     */
    public static final class RemoteSchemaEnsurer {
        private RemoteSchemaEnsurer() {}

        private static void ensureRemoteTableExists(Connection conn, String tableName, String createSql) throws SQLException {
            // DATABASE() limits the check to the schema named in the connection URL, so a table of
            // the same name in another schema does not count.
            String checkSql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    int count = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    // The CREATE statements also say IF NOT EXISTS, so a table created by another
                    // client between this check and the CREATE does not cause an error.
                    if (count == 0) {
                        L.i("CloudProductSync", "Remote table not found: " + tableName + ", creating...");
                        try (Statement st = conn.createStatement()) {
                            st.executeUpdate(createSql);
                        }
                    }
                }
            }
        }

        public static void ensureRemoteProductSchema(Connection conn) throws SQLException {
            // The unique key on (person_id, local_id) allows at most one remote row per tenant and
            // local row id.
            String createSql = "CREATE TABLE IF NOT EXISTS Product ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " folderid INT,"
                    + " subject VARCHAR(255),"
                    + " content TEXT,"
                    + " code VARCHAR(255),"
                    + " unit VARCHAR(64),"
                    + " price INT,"
                    + " producarea VARCHAR(255),"
                    + " brand VARCHAR(255),"
                    + " category VARCHAR(255),"
                    + " mnemonic VARCHAR(255),"
                    + " cost INT,"
                    + " qst INT,"
                    + " `index` INT,"
                    + " stock INT,"
                    + " stock1 INT,"
                    + " stock2 INT,"
                    + " stock3 INT,"
                    + " deleted TINYINT,"
                    + " coverdays DECIMAL(6,1),"
                    + " weekly_sales_qty INT,"
                    + " monthly_sales_qty INT,"
                    + " last_modified TIMESTAMP NULL,"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_product_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // The table check must come first; the column checks below only add columns to Product
            // tables created before those columns existed, and do nothing on a table just created
            // from this statement.
            ensureRemoteTableExists(conn, "Product", createSql);
            ensureRemoteColumnExists(conn, "Product", "stock1", "ALTER TABLE Product ADD COLUMN stock1 INT DEFAULT 0");
            ensureRemoteColumnExists(conn, "Product", "stock2", "ALTER TABLE Product ADD COLUMN stock2 INT DEFAULT 0");
            ensureRemoteColumnExists(conn, "Product", "stock3", "ALTER TABLE Product ADD COLUMN stock3 INT DEFAULT 0");
            ensureRemoteColumnExists(conn, "Product", "last_modified", "ALTER TABLE Product ADD COLUMN last_modified TIMESTAMP NULL");
        }

        /**
         * Runs alterSql only when information_schema shows no column of that name in the table
         * within the current schema.
         */
        private static void ensureRemoteColumnExists(Connection conn, String tableName, String columnName, String alterSql) throws SQLException {
            String checkSql = "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = ? AND column_name = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName);
                ps.setString(2, columnName);
                try (ResultSet rs = ps.executeQuery()) {
                    int count = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    if (count == 0) {
                        try (Statement st = conn.createStatement()) {
                            st.executeUpdate(alterSql);
                        }
                    }
                }
            }
        }

        public static void ensureRemoteCategorySchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS Category ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " lang1 VARCHAR(255),"
                    + " lang2 VARCHAR(255),"
                    + " lang3 VARCHAR(255),"
                    + " dsp_index INT,"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_category_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // The profit column is handled by CategoryProfitSchema, which is called only after the
            // table is known to exist.
            ensureRemoteTableExists(conn, "Category", createSql);
            CategoryProfitSchema.ensureColumn(conn, "Category");
        }

        public static void ensureRemoteCustomizationsSchema(Connection conn) throws SQLException {
            // key and value are reserved words in MySQL, so they are backquoted here, just as
            // `index` is in Product.
            String createSql = "CREATE TABLE IF NOT EXISTS Customizations ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " `key` VARCHAR(255),"
                    + " `value` VARCHAR(4096),"
                    + " type INT,"
                    + " status INT,"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_customizations_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // No column checks follow, so columns added to this CREATE later would not reach
            // existing remote tables.
            ensureRemoteTableExists(conn, "Customizations", createSql);
        }

        public static void ensureRemoteCustomizedRuleSchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS CustomizedRule ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " rulename VARCHAR(255),"
                    + " content VARCHAR(4096),"
                    + " action INT,"
                    + " status INT,"
                    + " dspidx INT,"
                    + " ext1 VARCHAR(255),"
                    + " ext2 VARCHAR(255),"
                    + " mixmatch VARCHAR(255),"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_customizedrule_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            ensureRemoteTableExists(conn, "CustomizedRule", createSql);
        }

        public static void ensureRemoteEmployeeSchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS Employee ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " deleted TINYINT,"
                    + " folderid INT,"
                    + " subject VARCHAR(255),"
                    + " content TEXT,"
                    + " fname VARCHAR(255),"
                    + " name VARCHAR(255),"
                    + " nname VARCHAR(255),"
                    + " title VARCHAR(255),"
                    + " phone VARCHAR(255),"
                    + " address VARCHAR(512),"
                    + " cphone VARCHAR(255),"
                    + " email VARCHAR(255),"
                    + " cnumber VARCHAR(255),"
                    + " ctool VARCHAR(255),"
                    + " webpage VARCHAR(255),"
                    + " sex TINYINT,"
                    + " relation VARCHAR(255),"
                    + " category VARCHAR(255),"
                    + " photo LONGBLOB,"
                    + " jointime DATETIME,"
                    + " salary INT,"
                    + " insurance INT,"
                    + " hourly_rate INT DEFAULT 0,"
                    + " sscnumber VARCHAR(255),"
                    + " code VARCHAR(255),"
                    + " password VARCHAR(255),"
                    + " idcard VARCHAR(255),"
                    + " birthday DATETIME,"
                    + " anniversarytype VARCHAR(255),"
                    + " anniversary DATETIME,"
                    + " banknumber VARCHAR(255),"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_employee_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // hourly_rate is in the CREATE statement, but the ALTER below still adds it to
            // Employee tables created without it.
            ensureRemoteTableExists(conn, "Employee", createSql);
            ensureRemoteColumnExists(conn, "Employee", "hourly_rate", "ALTER TABLE Employee ADD COLUMN hourly_rate INT DEFAULT 0");
        }

        public static void ensureRemoteHardwareSchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS Hardware ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " name VARCHAR(255),"
                    + " category INT,"
                    + " langtype INT,"
                    + " ip VARCHAR(255),"
                    + " style INT,"
                    + " status INT,"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_hardware_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // Only the table is ensured; existing Hardware tables are not altered.
            ensureRemoteTableExists(conn, "Hardware", createSql);
        }

        public static void ensureRemoteSystemInfoSchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS SystemInfo ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " version VARCHAR(255),"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_systeminfo_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            // Only the table is ensured; existing SystemInfo tables are not altered.
            ensureRemoteTableExists(conn, "SystemInfo", createSql);
        }

        public static void ensureRemoteTodoSchema(Connection conn) throws SQLException {
            String createSql = "CREATE TABLE IF NOT EXISTS Todo ("
                    + " id BIGINT NOT NULL AUTO_INCREMENT,"
                    + " person_id INT NOT NULL,"
                    + " local_id INT NOT NULL,"
                    + " task VARCHAR(1024),"
                    + " schedule VARCHAR(255),"
                    + " done TINYINT,"
                    + " created_at DATETIME,"
                    + " deleted TINYINT,"
                    + " done_at DATETIME,"
                    + " PRIMARY KEY (id),"
                    + " UNIQUE KEY uk_todo_person_local (person_id, local_id)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

            ensureRemoteTableExists(conn, "Todo", createSql);
        }
    }

    /**
     * Works on the connection behind PIMDBModel and never closes it; checks use INFORMATION_SCHEMA
     * with upper-cased names, so matching ignores case.
     */
    public static final class LocalSchemaEnsurer {
        private LocalSchemaEnsurer() {}

        private static void ensureLocalTableExists(Connection conn, String tableName, String createSql) throws SQLException {
            // No schema filter is applied, so a table with this name in any schema visible to the
            // connection counts as present.
            String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    int count = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    if (count == 0) {
                        try (Statement st = conn.createStatement()) {
                            st.executeUpdate(createSql);
                        }
                    }
                }
            }
        }

        /**
         * Same check as ensureLocalTableExists, but it only reports the result and changes
         * nothing.
         */
        private static boolean localTableExists(Connection conn, String tableName) throws SQLException {
            String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    int count = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    return count > 0;
                }
            }
        }

        /**
         * Runs alterSql only when no column of this name exists in a table of this name, comparing
         * both names in upper case.
         */
        private static void ensureColumnExists(Connection conn, String tableName, String columnName, String alterSql) throws SQLException {
            String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName.toUpperCase());
                ps.setString(2, columnName.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    int count = 0;
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    if (count == 0) {
                        try (Statement st = conn.createStatement()) {
                            st.executeUpdate(alterSql);
                        }
                    }
                }
            }
        }

        /**
         * COUNT(*) yields one row, so the result is true exactly when at least one matching column
         * is found.
         */
        private static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
            String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?";
            try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, tableName.toUpperCase());
                ps.setString(2, columnName.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getInt(1) > 0;
                }
            }
        }

        /**
         * One-time migration from the single STOCK column to STOCK1..STOCK3; it needs those three
         * columns to exist, which ensureLocalProductSchema arranges before calling it.
         */
        private static void initializeStockBreakdown(Connection conn) {
            Statement st = null;
            try {
                // Once STOCK has been dropped this returns at once, so later calls do nothing.
                if (!columnExists(conn, "PRODUCT", "STOCK")) {
                    return;
                }
                st = conn.createStatement();
                // Copies STOCK into STOCK1 only where no breakdown value is set yet. For example,
                // STOCK 5 with all three at 0 or NULL becomes STOCK1 5; a row with STOCK2 3 is
                // left alone, as is a row with STOCK 0.
                st.executeUpdate("UPDATE PRODUCT SET STOCK1 = COALESCE(STOCK, 0) WHERE COALESCE(STOCK1, 0) = 0 AND COALESCE(STOCK2, 0) = 0 AND COALESCE(STOCK3, 0) = 0 AND COALESCE(STOCK, 0) <> 0");
                // If this DROP fails after the UPDATE succeeded, a rerun is harmless: copied rows
                // now have a non-zero STOCK1 and are skipped.
                st.executeUpdate("ALTER TABLE PRODUCT DROP COLUMN STOCK");
            } catch (Exception e) {
                // Failures are caught and not rethrown, so the caller goes on with the remaining
                // product columns.
                L.e("CloudProductSync", "Failed to initialize PRODUCT stock breakdown.", e);
            } finally {
                closeQuietly(st);
            }
        }

        /**
         * Errors are caught and not rethrown, so a failed ALTER leaves every later column in this
         * list unadded until the next call.
         */
        public static void ensureLocalProductSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                // The statement is only needed to reach its connection; it is closed at once and
                // set to null so the finally block does not close it again, while the shared
                // connection stays open.
                closeQuietly(stmt);
                stmt = null;

                // Adding a NOT NULL column with a DEFAULT fills existing rows with that default,
                // so existing rows never hold NULL here.
                ensureColumnExists(conn, "PRODUCT", "COVERDAYS", "ALTER TABLE PRODUCT ADD COLUMN COVERDAYS NUMERIC(6,1) DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "WEEKLY_SALES_QTY", "ALTER TABLE PRODUCT ADD COLUMN WEEKLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "MONTHLY_SALES_QTY", "ALTER TABLE PRODUCT ADD COLUMN MONTHLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "STOCK1", "ALTER TABLE PRODUCT ADD COLUMN STOCK1 INTEGER DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "STOCK2", "ALTER TABLE PRODUCT ADD COLUMN STOCK2 INTEGER DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "STOCK3", "ALTER TABLE PRODUCT ADD COLUMN STOCK3 INTEGER DEFAULT 0 NOT NULL");
                // Must run after STOCK1..STOCK3 exist, because its UPDATE writes STOCK1 and reads
                // all three.
                initializeStockBreakdown(conn);
                ensureColumnExists(conn, "PRODUCT", "CASE_QTY", "ALTER TABLE PRODUCT ADD COLUMN CASE_QTY INTEGER");
                // Because of this default, rows that existed before the column was added report
                // the default timestamp, not NULL, as their MAX in compareConfigVersions, so any
                // later remote time makes shouldOverwrite true.
                ensureColumnExists(conn, "PRODUCT", "LAST_MODIFIED",
                        "ALTER TABLE PRODUCT ADD COLUMN LAST_MODIFIED TIMESTAMP DEFAULT TIMESTAMP '1900-01-01 00:00:00' NOT NULL");
                ensureColumnExists(conn, "PRODUCT", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE PRODUCT ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 PRODUCT 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalCategorySchema() {
            try {
                // A failure in this first step is fatal and reaches the caller as
                // IllegalStateException, unlike failures in the steps below, which are only
                // caught.
                org.fentaro.client.platform.bar.model.CategoryProfitSchema.ensureLocal();
            } catch (java.sql.SQLException ex) {
                throw new IllegalStateException("Cannot migrate category profit", ex);
            }
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // CategoryStockPlanSettings gets its schema set up on the same shared connection
                // before the sync status column is checked.
                org.fentaro.client.platform.bar.model.CategoryStockPlanSettings.ensureSchema(conn);
                ensureColumnExists(conn, "CATEGORY", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE CATEGORY ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 CATEGORY 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalCustomizationsSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // A newly created table already includes CLOUD_SYNC_STATUS, so the column check
                // below only matters for tables created before that column.
                ensureLocalTableExists(conn, "CUSTOMIZATIONS",
                        "CREATE TABLE CUSTOMIZATIONS ( ID INTEGER, KEY VARCHAR(255), VALUE VARCHAR(4096), TYPE INTEGER, STATUS INTEGER, CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
                ensureColumnExists(conn, "CUSTOMIZATIONS", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE CUSTOMIZATIONS ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 CUSTOMIZATIONS 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalCustomizedRuleSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // As for customizations, the column check below only changes tables created
                // without CLOUD_SYNC_STATUS.
                ensureLocalTableExists(conn, "CUSTOMIZEDRULE",
                        "CREATE TABLE CUSTOMIZEDRULE ( ID INTEGER, RULENAME VARCHAR(255), CONTENT VARCHAR(4096), ACTION INTEGER, STATUS INTEGER, DSPIDX INTEGER, EXT1 VARCHAR(255), EXT2 VARCHAR(255), MIXMATCH VARCHAR(255), CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
                ensureColumnExists(conn, "CUSTOMIZEDRULE", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE CUSTOMIZEDRULE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 CUSTOMIZEDRULE 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalEmployeeSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // The EMPLOYEE table is assumed to exist already; if it does not, the ALTER fails,
                // and the error is caught and not rethrown.
                ensureColumnExists(conn, "EMPLOYEE", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE EMPLOYEE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
                ensureColumnExists(conn, "EMPLOYEE", "HOURLY_RATE",
                        "ALTER TABLE EMPLOYEE ADD COLUMN HOURLY_RATE INTEGER DEFAULT 0");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 EMPLOYEE 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalHardwareSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // Unlike the other local methods this never creates the table; a missing HARDWARE
                // table is an error here.
                if (!localTableExists(conn, "HARDWARE")) {
                    throw new java.sql.SQLException("Local table HARDWARE does not exist yet. Please run local DB init/checkDatabase first.");
                }
                ensureColumnExists(conn, "HARDWARE", "CLOUD_SYNC_STATUS",
                        "ALTER TABLE HARDWARE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 HARDWARE 表结构时出错", e);
                // Unlike its siblings this rethrows: runtime exceptions pass through unchanged,
                // and checked ones, including the SQLException above, are wrapped in
                // IllegalStateException.
                throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalSystemInfoSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                // Only creates the table when it is missing; columns of an existing SYSTEMINFO
                // table are not checked.
                ensureLocalTableExists(conn, "SYSTEMINFO",
                        "CREATE TABLE SYSTEMINFO ( ID INTEGER, VERSION VARCHAR(255))");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 SYSTEMINFO 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }

        public static void ensureLocalTodoSchema() {
            Statement stmt = null;
            Connection conn = null;
            try {
                stmt = org.fentaro.client.platform.pimmodel.PIMDBModel.getStatement();
                conn = stmt.getConnection();
                closeQuietly(stmt);
                stmt = null;
                ensureLocalTableExists(conn, "TODO",
                        "CREATE TABLE TODO ( ID INTEGER, TASK VARCHAR(1024), SCHEDULE VARCHAR(255), DONE BOOLEAN, CREATED_AT TIMESTAMP, DELETED BOOLEAN, DONE_AT TIMESTAMP)");
            } catch (Exception e) {
                L.e("CloudProductSync", "确保本地 TODO 表结构时出错", e);
            } finally {
                closeQuietly(stmt);
            }
        }
    }

    /** 是否为首次启动（本地数据库无法就绪即视为首次）。 */
    public static boolean isFirstStartup() {
        // This depends only on whether the local database can be prepared, and is unrelated to the
        // per-license marker that isFirstInit reads.
        try {
            // Because ensureLocalDbReady ignores failures of its probe query, only a failed
            // checkDatabase makes this return true.
            ensureLocalDbReady();
            return false; // 成功连上即非首次
        } catch (Throwable t) {
            return true;  // 连不上或未初始化 → 视为首次
        }
    }

}
