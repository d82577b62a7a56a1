/*
 * Runs one-click cloud sync in both directions. Upload pushes the config tables and starts the
 * help manual upload in the background. It then uploads recent Bill and Output data only when the
 * uploadsales option is on, and shows a notice otherwise. Download mirrors this, but on first
 * initialization it first polls the local database until CATEGORY and PRODUCT both have rows whose
 * counts stay unchanged. It marks initialization done after that wait, so the download method can
 * block its caller for up to two minutes.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.sql.ResultSet;
import java.sql.Statement;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * 高级同步服务：
 * - 上传/下载配置相关表及帮助手册
 * - Bill/Output 按配置同步：uploadsales / downloadsales
 */
public final class CloudProductSyncService {

    private CloudProductSyncService() {}

    /** 一键上传所有配置相关表，并按配置上传最近的 Bill/Output */
    public static void uploadAllConfigTables(Component parent) {
        CloudConfigSyncService.uploadAllConfigOnceDialog(parent);

        // 帮助手册异步上传
        HelpManualCloudSyncService.uploadHelpManualsAsync(parent);


        // The raw value is logged next to the parsed flag so a misread option shows in the log.
        boolean upload = BarOption.uploadSales();
        String sw1Raw = BarOption.uploadSalesRawValue();
        L.i("CloudProductSync", "upload to server: uploadsales raw=" + sw1Raw + ", parsed=" + upload);
        if (upload) {
            L.i("CloudProductSync", "uploadsales=true, starting Bill/Output upload.");
            // 上传最近的 Bill
            SalesSyncService.uploadRecentBills(parent);
            // 上传最近的 Output（产出）表
            SalesSyncService.uploadRecentOutputs(parent);
        } else {
            // 友好提示当前选项导致的行为
            SalesSyncService.showSalesUploadDisabled(parent);
        }
    }

    /** 一键下载所有配置相关表，并按配置下载最近的 Bill/Output */
    public static void downloadAllConfigTables(Component parent) {
        // Read before the config download, so the wait below depends on the state from before this
        // sync.
        boolean firstInit = CloudSyncSupport.isFirstInit();
        CloudConfigSyncService.downloadAllConfigOnceDialog(parent);
        // 帮助手册异步下载
        HelpManualCloudSyncService.downloadHelpManualsAsync(parent);

        if(firstInit) {
            // 只在首次初始化时等待本地基础数据可用：CATEGORY 和 PRODUCT 都有数据即可
            final long timeoutMs = 120_000L;   // 最长等待 120 秒
            final long sleepMs = 200L;         // 轮询间隔 200 毫秒
            final long deadline = System.currentTimeMillis() + timeoutMs;

            // stableHits counts consecutive polls whose counts equal the previous pair held in
            // lastCate and lastProd.
            int stableHits = 0;
            final int needStable = 5;
            int lastCate = -1;
            int lastProd = -1;

            while(System.currentTimeMillis() < deadline) {
                int cate = -1;
                int prod = -1;
                Statement st = null;
                ResultSet rs = null;
                try {
                    st = PIMDBModel.getReadOnlyStatement();
                    rs = st.executeQuery("select count(*) from CATEGORY where DSP_INDEX >= 0");
                    if(rs.next()) cate = rs.getInt(1);
                    rs.close();
                    rs = null;

                    rs = st.executeQuery("select count(*) from PRODUCT where DELETED != -1");
                    if(rs.next()) prod = rs.getInt(1);
                } catch(Exception e) {
                    L.e("CloudProductSyncService", "Waiting local DB counts failed", e);
                } finally {
                    try{ if(rs != null) rs.close(); }catch(Exception ignore){}
                    try{ if(st != null) st.close(); }catch(Exception ignore){}
                }

                // 要求 CATEGORY > 0 且 PRODUCT > 0，
                // 同时要求计数连续多次保持不变
                boolean ok = (cate > 0 && prod > 0);

                if(ok) {
                    // Example: counts 10/50 seen for the first time set the baseline with 0 hits.
                    // Five more polls at 10/50, about one second, raise hits to 5 and end the
                    // wait. A change to 10/51 resets hits to 0.
                    if(cate == lastCate && prod == lastProd) {
                        stableHits++;
                    } else {
                        stableHits = 0;
                        lastCate = cate;
                        lastProd = prod;
                    }
                    if(stableHits >= needStable) {
                        L.i("CloudProductSyncService",
                            "First init config ready. CATEGORY=" + cate + ", PRODUCT=" + prod);
                        break;
                    }
                } else {
                    // Empty or failed counts reset the streak and become the new baseline.
                    stableHits = 0;
                    lastCate = cate;
                    lastProd = prod;
                }

                // An interrupt only cuts one sleep short; the loop keeps polling until ready or
                // the deadline.
                try { Thread.sleep(sleepMs); } catch(InterruptedException ignore) {}
            }

            // Reached after a timeout, or when the counts changed on the last polls before the
            // deadline.
            if(stableHits < needStable) {
                // 只记录日志，不阻断主流程
                L.e("CloudProductSyncService",
                    "Timeout waiting first init config data. UI may start with empty menu.", null);
            }

            // Initialization is marked done even after a timeout, and any failure to mark it is
            // ignored.
            try {
                CloudSyncSupport.markInitDone();
            } catch(Exception ignore) {}
        }

        // Sales download follows the same pattern as upload, driven by the downloadsales option.
        boolean download = BarOption.downloadSales();
        L.i("CloudProductSync", "download from server: downloadsales raw=" + BarOption.downloadSalesRawValue() + ", parsed=" + download);
        if (download) {
            // 下载最近的 Bill
            SalesSyncService.downloadRecentBills(parent);
            // 下载最近的 Output（产出）表
            SalesSyncService.downloadRecentOutputs(parent);
        } else {
            SalesSyncService.showSalesDownloadDisabled(parent);
        }
    }
}
