/*
 * Schedules a daily online HSQLDB backup at 05:00 local time on a single daemon thread. start sets
 * up the schedule once. Each run checks that the active database is local, writes a backup into
 * the backup directory through a separate connection, then deletes backup archives older than 30
 * days. Every failure within a run is logged and swallowed, so later runs still take place.
 */
package org.fentaro.client.platform.bar.net;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;

/** Writes an online HSQLDB backup once per day to a subdirectory under ProgramData. */
public final class DatabaseBackupService {
    // Where %ProgramData% is unset (not Windows), the program's data directory takes its place.
    private static final String BACKUP_DIR =
            (System.getenv("ProgramData") != null ? System.getenv("ProgramData") : CASUtility.getPIMDirPath())
            + File.separator + "JinqiPMP" + File.separator + "DatabaseBackups";
    /**
     * After each successful backup, archives whose last-modified time is older than this many days
     * are deleted.
     */
    private static final int RETENTION_DAYS = 30;
    /**
     * A daemon thread, so a pending backup does not keep the JVM from exiting.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AikaPos-DatabaseBackup");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean started;

    private DatabaseBackupService() {
    }

    /**
     * The started flag, set under the class lock, turns repeated calls into no-ops, so only one
     * schedule exists.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        long delay = millisUntilNextFiveAm();
        // The first run is at the next 05:00, then every 24 hours measured from that first run.
        EXECUTOR.scheduleAtFixedRate(
                DatabaseBackupService::backupSafely, delay, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
        L.i("DatabaseBackup", "Scheduled daily online backup at 05:00; directory=" + BACKUP_DIR);
    }

    private static long millisUntilNextFiveAm() {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 5);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // At 06:30, today's 05:00 has passed, so the target moves to tomorrow and the delay is
        // 22.5 hours; exactly at 05:00 it also moves to tomorrow.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
        }
        return next.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Catching everything matters because a scheduled executor stops repeating a task once it
     * throws.
     */
    private static void backupSafely() {
        try {
            // Backups run only against a database on localhost.
            if (!PIMDBConnecter.instance.isConnectedToLocalDatabase()) {
                L.i("DatabaseBackup", "Skipped backup because the active database is not localhost");
                return;
            }
            File dir = new File(BACKUP_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Cannot create " + dir);
            }
            // Forward slashes and a trailing slash give the statement a directory target.
            String target = dir.getAbsolutePath().replace('\\', '/') + "/";
            try (Connection connection = PIMDBConnecter.instance.openIndependentConnection();
                    Statement statement = connection.createStatement()) {
                // Single quotes in the path are doubled so it stays one SQL string literal.
                statement.execute("BACKUP DATABASE TO '" + target.replace("'", "''") + "' BLOCKING");
            }
            deleteExpiredBackups(dir);
            L.i("DatabaseBackup", "Daily HSQLDB backup completed at " + new Date());
        } catch (Exception ex) {
            L.e("DatabaseBackup", "Daily HSQLDB backup failed", ex);
        }
    }

    private static void deleteExpiredBackups(File dir) {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS);
        // Only .tar.gz files, matched case-insensitively, are considered; listFiles returns null
        // if the directory cannot be read.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".tar.gz"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.lastModified() < cutoff && !file.delete()) {
                L.i("DatabaseBackup", "Could not delete expired backup " + file.getAbsolutePath());
            }
        }
    }
}
