/*
 * Sets up and maintains the application database through the injected DAO. On start it reimports
 * each field-definition file whose CRC32 checksum differs from the stored version, or every file
 * when the database was just initialized, and imports the default templates only in that fresh
 * case. Backups are written under the SQL parameter path with a timestamped name, then files with
 * the same prefix in the backup directory are pruned down to the requested count. Unused LOB
 * cleanup requests are deferred until the surrounding transaction commits, throttled by a minimum
 * interval, and coalesced into at most one queued task.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IDatabaseManagerDao;
import com.lanvovel.nf2sl.data.dto.DatabaseInitResult;
import com.lanvovel.nf2sl.service.IDatabaseManager;
import com.lanvovel.nf2sl.service.ITemplateService;
import com.lanvovel.nf2sl.service.exception.TemplateIOException;
import com.lanvovel.nf2sl.service.scheduling.ITaskManager;
import com.lanvovel.nf2sl.service.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A facade for the database functionality.
 * Handles default templates import and provides DB backups.
 */
public class DatabaseManager implements IDatabaseManager {
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(DatabaseManager.class);

    /**
     * Database manager dao
     */
    private IDatabaseManagerDao managerDao;
    /**
     * Template service
     */
    private ITemplateService templateService;
    /**
     * Task Manager
     */
    private ITaskManager taskManager;

    /**
     * Read from a JVM system property, defaulting to 120000 ms (two minutes); a cleanup request
     * arriving within this window after a finished cleanup is dropped.
     */
    private static final long MIN_LOB_CLEANUP_INTERVAL_MS = Long.getLong("nfo.lob.cleanup.minIntervalMs", 120000L);
    /**
     * Coalesces cleanup requests and prevents queue flooding when multiple writes complete quickly.
     */
    private final AtomicBoolean lobCleanupScheduled = new AtomicBoolean(false);
    /**
     * Timestamp of the last cleanup execution.
     */
    private volatile long lastLobCleanupAt = 0L;

    /**
     * Paths to system fields and templates definitions
     */
    private Resource[] fieldsDefinitions;
    /**
     * Optional: when never set it stays null, and template import only logs a warning.
     */
    private Resource[] templates;
    /**
     * SQL parameter backup path
     */
    private String sqlParamBackupPath;
    /**
     * Backup path
     */
    private String backupPath;

    /**
     * Sets database manager DAO
     *
     * @param managerDao
     *         Manager DAO
     */
    @Override
    @Required
    public void setManagerDao(IDatabaseManagerDao managerDao) {
        this.managerDao = managerDao;
    }

    /**
     * Set template service
     *
     * @param templateService
     *         Template service
     */
    @Required
    public void setTemplateService(ITemplateService templateService) {
        this.templateService = templateService;
    }

    /**
     * Sets task manager
     *
     * @param taskManager
     *         Task manager
     */
    @Required
    public void setTaskManager(ITaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Sets fields definitions (must be imported to the database)
     *
     * @param fieldsDefinitions
     *         Field definitions
     */
    @Override
    @Required
    public void setFieldsDefinitions(Resource... fieldsDefinitions) {
        this.fieldsDefinitions = fieldsDefinitions;
    }

    /**
     * Sets templates
     *
     * @param templates
     *         Export templates
     */
    public void setTemplates(Resource... templates) {
        this.templates = templates;
    }

    /**
     * Sets database backup path
     *
     * @param backupPath
     *         Database backup path
     */
    @Required
    public void setBackupPath(String backupPath) {
        // Appends a trailing separator so file names can be concatenated directly, e.g.
        // "/data/bak" becomes "/data/bak/"; the directory is created if absent because old backups
        // are later listed from it.
        this.backupPath = backupPath.endsWith(File.separator) ? backupPath : (backupPath + File.separatorChar);
        File dir = new File(this.backupPath);
        if (!dir.isDirectory()) {
            log.info("Make directory for database backup");
            IOUtils.createDirectories(dir, log);
        }
    }

    /**
     * Sets SQL parameter backup path
     *
     * @param sqlParamBackupPath
     *         Database backup path
     */
    @Required
    public void setSqlParamBackupPath(String sqlParamBackupPath) {
        // Normalized the same way, but no directory is created here; this path prefixes the file
        // name passed to the DAO when writing a backup.
        this.sqlParamBackupPath = sqlParamBackupPath.endsWith(File.separator) ? sqlParamBackupPath : (sqlParamBackupPath + File.separatorChar);
    }

    /*
     * (non-Javadoc)
     * @see com.lanvovel.nf2sl.service.IDatabaseManager#initDB()
     */
    @Override
    public DatabaseInitResult initDB() {
        try {
            DatabaseInitResult initRes = managerDao.initDB();
            if (log.isDebugEnabled()) {
                log.debug("DB initialized=" + initRes.isInitialized() + " firstStart=" + initRes.isFirstStart());
            }
            for (Resource fd : fieldsDefinitions) {
                String verOld = managerDao.getFieldsDefinitionVersion(fd.getFilename());
                String verNew = getFieldsDefVersion(fd);
                // StringUtils.equals is null-safe, so a file with no stored version (null) never
                // matches its checksum and is imported the first time it is seen.
                if (initRes.isInitialized() || !StringUtils.equals(verOld, verNew)) {
                    try(InputStream input = fd.getInputStream()) {
                        templateService.importFieldsDefinition(input);
                    }
                    // The version is stored only after a successful import, so a failed import
                    // leaves the old version and is retried on the next start.
                    managerDao.saveFieldsDefinitionVersion(fd.getFilename(), verNew);
                }
           }
            // Templates are imported only on fresh initialization, never on later starts.
            if (initRes.isInitialized()) {
                importTemplates();
            }
            return initRes;
        } catch (IOException e) {
            // Checked failures are rethrown unchecked, so any read or import error aborts
            // initialization.
            throw new RuntimeException("DB can't be initialized", e);
        } catch (TemplateIOException e) {
            throw new RuntimeException("Fields Definition can't be imported.", e);
        }
    }

    private String getFieldsDefVersion(Resource res) throws IOException {
        // The checksum of the file content serves as its version; Resource.getFile throws if the
        // resource cannot be resolved to a file on the file system, which ends in the
        // RuntimeException above.
        return String.valueOf(FileUtils.checksumCRC32(res.getFile()));
    }

    @Override
    public void dropDatabase() {
        managerDao.dropDatabase();
    }

    /**
     * Import default templates
     *
     * @throws IOException
     *         System I/O exception
     */
    private void importTemplates() throws IOException {
        if (templates == null) {
            log.warn("No predefined templates!");
            return;
        }
        for (Resource tmpl : templates) {
            // Each template has its own try, so one failing template is logged and the rest are
            // still imported.
            try (InputStream tmplInput = tmpl.getInputStream()) {
                templateService.importTemplate(tmplInput);
            } catch (Exception e) {
                log.warn("Template can't be imported: " + tmpl.getFilename(), e);
            }
        }
    }

    @Override
    public synchronized void backupDatabase(String filePrefix, int backupCount) {
        if (backupCount <= 0) {
            log.debug("Database backup disabled");
            return;
        }
        // A checkpoint is requested from the DAO before the backup is written.
        managerDao.checkpoint();
        log.info("HSQLDB CHECKPOINT");
        log.info("Start backup DB to " + sqlParamBackupPath);
        String backupFileName = getBackupFileName(filePrefix);
        String backupFilePath = sqlParamBackupPath + backupFileName;
        managerDao.backupDatabase(backupFilePath);
        log.info("DB backup successfully saved to " + backupFilePath);
        // Pruning runs after the new file exists, keeping the newest backupCount files that share
        // the prefix.
        deleteOldBackups(backupFileName, filePrefix, backupCount);
    }

    @Override
    public void deleteUnusedLobs() {
        // Inside an active transaction the request is deferred to afterCompletion and made only on
        // commit, so a rollback requests no cleanup; otherwise it is requested at once.
        if (TransactionSynchronizationManager.isSynchronizationActive()
                && TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    if (status == STATUS_COMMITTED) {
                        requestUnusedLobsCleanup();
                    }
                }
            });
        } else {
            requestUnusedLobsCleanup();
        }
    }

    private void requestUnusedLobsCleanup() {
        long now = System.currentTimeMillis();
        // The throttle is checked before the flag so throttled requests never occupy the scheduled
        // slot.
        if (skipLobCleanup(now)) {
            if (log.isTraceEnabled()) {
                log.trace("Skip unused LOB cleanup request, throttled");
            }
            return;
        }
        // compareAndSet lets exactly one caller queue a task; later callers return until the task
        // clears the flag.
        if (!lobCleanupScheduled.compareAndSet(false, true)) {
            if (log.isTraceEnabled()) {
                log.trace("Skip unused LOB cleanup request as it's already scheduled");
            }
            return;
        }
        try {
            taskManager.execute(() -> {
                try {
                    long curTime = System.currentTimeMillis();
                    // Rechecked in the task because another run may have finished between
                    // scheduling and execution.
                    if (skipLobCleanup(curTime)) {
                        return;
                    }
                    managerDao.deleteUnusedLobs();
                    // Set only after a successful delete, so a failed run does not throttle the
                    // next attempt.
                    lastLobCleanupAt = System.currentTimeMillis();
                    if (log.isDebugEnabled()) {
                        log.debug("Unused LOB cleanup performed");
                    }
                } catch (RuntimeException e) {
                    log.warn("Unused LOB cleanup failed", e);
                } finally {
                    // Cleared in finally so the next request can schedule, whether the run
                    // succeeded, failed or was skipped.
                    lobCleanupScheduled.set(false);
                }
            });
        } catch (RuntimeException e) {
            // If execute itself throws, the flag is reset here; otherwise it would stay set and
            // block every later cleanup.
            lobCleanupScheduled.set(false);
            log.warn("Unused LOB cleanup scheduling failed", e);
        }
    }

    private boolean skipLobCleanup(long now) {
        // Zero means no cleanup has run yet, so nothing is skipped; e.g. last run at 1000000 and
        // now 1100000 gives 100000 < 120000, so the request is skipped.
        return lastLobCleanupAt > 0L && now - lastLobCleanupAt < MIN_LOB_CLEANUP_INTERVAL_MS;
    }

    /**
     * Generates the name of a new backup file
     * @param filePrefix file prefix
     * @return generated backup file name
     */
    protected String getBackupFileName(String filePrefix) {
        // Produces prefix.YYYY-MM-DD.HH_MM_SS.tar.gz with zero-padded fields, so names with the
        // same prefix sort by name in time order.
        return String.format(filePrefix + ".%1$tY-%1$tm-%1$td.%1$tH_%1$tM_%1$tS.tar.gz", new Date());
    }

    /**
     * Deletes old DB backups
     * @param lastBackup new backup file name
     * @param prefix backup files name prefix
     * @param backupCount number of last backup files to keep
     */
    protected void deleteOldBackups(String lastBackup, String prefix, int backupCount) {
        File dir = new File(backupPath);
        // listFiles returns null when the directory is missing or cannot be read, which the check
        // below treats as nothing to delete.
        File[] files = dir.listFiles(file -> file.isFile() && file.getName().startsWith(prefix));
        if (files != null && files.length > backupCount) {
            // File ordering compares path names; with the fixed-width timestamp after the prefix,
            // the oldest backups come first, e.g. five files and a count of three removes the
            // first two.
            Arrays.sort(files); //by name
            int removeCount = files.length - backupCount;
            for (int i = 0; i < removeCount; i++) {
                File bakFile = files[i];
                // The new backup is never deleted here, even if it sorts among the oldest; the
                // case is only logged.
                if (bakFile.getName().equals(lastBackup)) {
                    log.error("DB backup file names desynchronization, current backup is going to be removed");
                } else if (bakFile.delete()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Remove old DB backup: " + bakFile.getName());
                    }
                } else {
                    // A file that cannot be deleted is logged and skipped, and the loop continues
                    // with the next one.
                    log.warn("DB backup file can't be removed: " + bakFile.getName());
                }
            }
        }
    }
}
