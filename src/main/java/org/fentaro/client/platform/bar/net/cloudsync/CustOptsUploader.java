package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;

/**
 * Upload current {@link CustOpts#hash} as KV entries to the remote database.
 *
 * This uploader ensures remote tables exist before upload (RemoteConfigKVStore.ensureSchema).
 */
public final class CustOptsUploader {

    private CustOptsUploader() {}

    /**
     * Upload current CustOpts as KV entries.
     */
    public static int uploadCurrentUserConfig(Component parent) throws Exception {
        String license = BarOption.getLicense();
        if (license == null || license.trim().isEmpty()) {
            throw new IllegalStateException("License is empty, cannot upload user config");
        }

        // store id: use shop name if available; fallback to 'default'
        final String storeId = safeStoreId();

        try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
            Connection remoteConn = ctx.getConnection();
            if (remoteConn == null) {
                throw new IllegalStateException("Remote connection is null (CloudTunnelManager.open() returned null connection).");
            }

            int count = uploadCurrentUserConfig(remoteConn, storeId, license);
            L.i("CustOptsUploader", "Uploaded user config entries: " + count + ", license=" + license);
            return count;
        }
    }

    /**
     * Upload current CustOpts KV map using an existing remote connection.
     *
     * @param remoteConn raw remote connection
     * @param storeId business scope (e.g., shop name)
     * @param license global identify scope (NOT NULL)
     * @return number of entries uploaded
     */
    public static int uploadCurrentUserConfig(Connection remoteConn, String storeId, String license) throws Exception {
        if (remoteConn == null) {
            throw new IllegalArgumentException("remoteConn is null");
        }
        if (storeId == null || storeId.trim().isEmpty()) {
            storeId = "default";
        }
        if (license == null || license.trim().isEmpty()) {
            throw new IllegalArgumentException("license is blank");
        }

        @SuppressWarnings("rawtypes")
        Hashtable hash = CustOpts.custOps.hash;
        Map<String, String> kv = new LinkedHashMap<>();

        for (Enumeration e = hash.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            Object v = hash.get(k);
            if (k == null || v == null) {
                continue;
            }
            kv.put(String.valueOf(k), String.valueOf(v));
        }

        // ensure DDL
        RemoteConfigKVStore.ensureSchema(remoteConn);

        // upsert
        RemoteConfigKVStore.upsertMany(remoteConn, storeId, license, license, kv);
        return kv.size();
    }

    private static String safeStoreId() {
        try {
            String s = BarOption.getShopName();
            if (s == null || s.trim().isEmpty()) {
                return "default";
            }
            return s.trim();
        } catch (Throwable t) {
            return "default";
        }
    }
}
