/*
 * Contract for a runnable backup job whose database manager, backup file prefix and backup count
 * Spring must inject before use.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IDatabaseManager;

import org.springframework.beans.factory.annotation.Required;

/**
 * Database backup task.
 */
public interface IDatabaseBackupTask extends Runnable {
    @Required void setDbManager(IDatabaseManager dbManager);
    @Required void setBackupFilePrefix(String backupFilePrefix);
    @Required void setBackupCount(int backupCount);
}
