/*
 * A Runnable that, on each run, asks the database manager to back up the database. It passes the
 * configured file prefix and backup count unchanged. All three values come only from the setters,
 * and backupCount is zero if its setter is never called.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IDatabaseManager;

public class DatabaseBackupTask implements IDatabaseBackupTask {
    private IDatabaseManager dbManager;
    private String backupFilePrefix;
    private int backupCount;

    @Override
    public void setDbManager(IDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public void setBackupFilePrefix(String backupFilePrefix) {
        this.backupFilePrefix = backupFilePrefix;
    }

    @Override
    public void setBackupCount(int backupCount) {
        this.backupCount = backupCount;
    }

    @Override
    public void run() {
        dbManager.backupDatabase(backupFilePrefix, backupCount);
    }
}
