package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IDatabaseManager;

/**
 * Scheduled wrapper around IDatabaseManager.backupDatabase; dbManager must be injected first.
 */
public class DatabaseBackupTask implements IDatabaseBackupTask {
    private IDatabaseManager dbManager;

    @Override
    public void setDbManager(IDatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public void run() {
        dbManager.backupDatabase();
    }
}
