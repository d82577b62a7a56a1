package org.fentaro.client.platform.bar.net.cloudsync;

/**
 * 云同步参数，集中放常量。
 */
public final class CloudSyncConstants {
    private CloudSyncConstants() {}

    /**
     * 模板商家 ID。
     */
    public static final int TEMPLATE_PERSON_ID = 10093;

    /** @deprecated 使用 {@link #TEMPLATE_PERSON_ID} 替代 */
    @Deprecated
    public static final int PERSON_ID = TEMPLATE_PERSON_ID;

    // ===== SSH tunnel =====
    public static final String SSH_HOST = "203.0.113.10";
    public static final int SSH_PORT = 7822;
    public static final String SSH_USER = "root";
    public static final String SSH_PWD = "<SSH_PASSWORD>";

    // ===== MySQL (remote, after SSH tunnel) =====
    // 注意：MySQL 一般在远端的 127.0.0.1:3306，所以用 SSH setPortForwardingL 映射到本地随机端口后再连接
    public static final String MYSQL_URL_TEMPLATE = "jdbc:mysql://127.0.0.1:%d/taostyle?useUnicode=true&characterEncoding=utf8&useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=America/Montreal";
    public static final String MYSQL_USER = "root";
    public static final String MYSQL_PWD = "<MYSQL_PASSWORD>";

    // ===== JDBC Driver =====
    public static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";
}
