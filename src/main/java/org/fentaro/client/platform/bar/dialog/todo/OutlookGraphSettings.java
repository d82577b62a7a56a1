package org.fentaro.client.platform.bar.dialog.todo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.ErrorUtil;

/**
 * The Microsoft Graph mail settings of the e-mail to-do tasks, kept in OutlookGraph.properties in
 * the data directory (apart from PIMConfig.ini, which cloud sync uploads, because of the token).
 */
final class OutlookGraphSettings {
    String mailbox = "";
    String clientId = "";
    String tenant = "consumers";
    String printer = "Canon MF4700 Series UFRII LT";
    String refreshToken = "";
    /** Sign-in service root; the tenant and /oauth2/v2.0/... follow. */
    String loginUrl = "https://login.microsoftonline.com";
    /** Microsoft Graph root; /me/... follows. */
    String graphUrl = "https://graph.microsoft.com/v1.0";

    private static File file() {
        return new File(CASUtility.getPIMDirPath() + "OutlookGraph.properties");
    }

    /** The stored settings, with the defaults for what is not stored; a read error is logged. */
    static OutlookGraphSettings load() {
        OutlookGraphSettings settings = new OutlookGraphSettings();
        File file = file();
        if (!file.exists()) return settings;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            ErrorUtil.write(e);
            return settings;
        }
        settings.mailbox = p.getProperty("mailbox", settings.mailbox);
        settings.clientId = p.getProperty("clientId", settings.clientId);
        settings.tenant = p.getProperty("tenant", settings.tenant);
        settings.printer = p.getProperty("printer", settings.printer);
        settings.refreshToken = p.getProperty("refreshToken", settings.refreshToken);
        settings.loginUrl = p.getProperty("loginUrl", settings.loginUrl);
        settings.graphUrl = p.getProperty("graphUrl", settings.graphUrl);
        return settings;
    }

    void save() throws Exception {
        Properties p = new Properties();
        p.setProperty("mailbox", mailbox);
        p.setProperty("clientId", clientId);
        p.setProperty("tenant", tenant);
        p.setProperty("printer", printer);
        p.setProperty("refreshToken", refreshToken);
        p.setProperty("loginUrl", loginUrl);
        p.setProperty("graphUrl", graphUrl);
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, "Microsoft Graph mail settings of the To-do list");
        }
    }

    /** Graph is used once a mailbox and a Client ID are entered; otherwise Outlook through PowerShell. */
    boolean isGraphConfigured() {
        return !mailbox.trim().isEmpty() && !clientId.trim().isEmpty();
    }
}
