/*
 * Contract for database lifecycle work: initialization, dropping, backups and removal of unused
 * large objects. The type-level annotation gives every method a new writable transaction with a
 * 600-second timeout that rolls back on any Throwable.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IDatabaseManagerDao;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW, timeout = 600)
public interface IDatabaseManager {

    /**
     * Format pattern applied to one date/time argument, producing zero-padded
     * year-month-day.hour_minute_second before .tar.gz, so backup names sort chronologically.
     */
    final String BACKUP_SUFFIX = ".%1$tY-%1$tm-%1$td.%1$tH_%1$tM_%1$tS.tar.gz";

    void setManagerDao(IDatabaseManagerDao managerDao);

    @Required
    void setFieldsDefinitions(Resource... fieldsDefinitions);

    DatabaseInitResult initDB();

    void dropDatabase();

    void backupDatabase(String fileName, int backupFileCount) ;

    /**
     * Joins the caller's transaction, so the cleanup waits until it completes.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    void deleteUnusedLobs();
}
