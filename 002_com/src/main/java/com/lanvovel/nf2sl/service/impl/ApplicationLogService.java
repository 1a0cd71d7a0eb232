package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.IApplicationLogListener;
import com.lanvovel.nf2sl.data.dao.IApplicationLogDao;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.ControllerLogDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.PceMessageDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.entity.Refresh;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.CSVUtils;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.PathUtils;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Reads application message templates from file.
 * Saves controller logs to DB.
 * Sends notifications about new controller logs to the registered listeners.
 */
public class ApplicationLogService extends UserAwareService implements IApplicationLogService, ApplicationContextAware, InitializingBean {
    private static final Log log = LogFactory.getLog(ApplicationLogService.class);
    private static final Log nfoSvrLog = LogFactory.getLog("nfoServerLogs");

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
    private static final String EMPTY_ARG = "<empty>";

    private String nfoUUID;
    private String nfoUuidFile;

    private Map<String, String> messages;
    private IApplicationLogDao appLogDao;
    private ApplicationContext applicationContext;
    private List<IApplicationLogListener> appLogListeners;
    private int maxStoreLogs = 5000;
    private int maxStoreDays = 365;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;

        // Listeners are resolved once, when Spring sets the context. Every notify, refresh and
        // progress method iterates this fixed list.
        appLogListeners = getAppLogListeners();
    }

    /**
     * Reads <code>messages</code> file and constructs map of message codes and templates.
     *
     * @param msgRes - the message file resource
     */
    @Override
    public void setMessages(Resource msgRes) {
        try {
            Properties prop = new Properties();
            try (InputStream input = msgRes.getInputStream()) {
                prop.load(input);
            }
            // Copies the loaded entries. Keys and values are strings, because Properties.load
            // produces only strings.
            this.messages = new HashMap<String, String>((Map) prop);
        } catch (IOException e) {
            throw new NfiException("Application log messages can't be read: " + msgRes.getFilename(), e);
        }
    }

    @Override
    public void setAppLogDao(IApplicationLogDao appLogDao) {
        this.appLogDao = appLogDao;
    }

    /**
     * Sets application log store max days.
     * If application logs are not deleted by size in any reason, they are deleted by days
     * (standard 365 days by default).
     */
    public void setMaxStoreDays(int maxStoreDays) {
        // Zero or negative values are rejected; the default is 365.
        if (maxStoreDays <= 0) {
            throw new IllegalArgumentException("Unexpected application logs store date count: " + maxStoreDays);
        }
        this.maxStoreDays = maxStoreDays;
    }

    /**
     * Sets application log store size (standard 5000 entries by default).
     * If application log count is larger, oldest application logs are deleted
     * regardless of their creation date.
     */
    public void setMaxStoreLogs(int maxStoreLogs) {
        // Zero or negative values are rejected; the default is 5000.
        if (maxStoreLogs <= 0) {
            throw new IllegalArgumentException("Unexpected application logs store count: " + maxStoreLogs);
        }
        this.maxStoreLogs = maxStoreLogs;
    }

    @Required
    public void setNfoUuidFile(String nfoUuidFile) {
        this.nfoUuidFile = nfoUuidFile;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // read
        Path p = Path.of(nfoUuidFile);
        // A missing, unreadable or blank file leaves nfoUUID null. A new UUID is then generated
        // and written over the file.
        if (Files.isRegularFile(p)) {
            try {
                String uuid = Files.readString(p, StandardCharsets.UTF_8);
                nfoUUID = StringUtils.trimToNull(uuid);
            } catch (Exception e) {
                log.error("NFO UUID read failed", e);
            }
        }

        if (nfoUUID == null) {
            // create
            log.debug("Generating new NFO UUID...");
            nfoUUID = UUID.randomUUID().toString();
            // getParent is null for a bare file name, which is resolved against the working
            // directory.
            Path dirs = p.getParent();
            if (dirs != null) {
                IOUtils.createDirectories(p.getParent(), log);
            }
            // A write failure propagates out of afterPropertiesSet and fails bean initialisation.
            Files.writeString(p, nfoUUID, StandardCharsets.UTF_8);
            PathUtils.setOwnerRW(p, log);
        }

        log.debug("NFO UUID: " + nfoUUID);
    }

    @Override
    public String getNfoUUID() {
        return nfoUUID;
    }

    @Override
    public List<ApplicationLogDto> getAllApplicationLogs() {
        return appLogDao.getAllApplicationLogs();
    }

    /**
     * Export application logs as a CSV file.
     *
     * @return CSV data
     */
    @Override
    public byte[] exportAllApplicationLogs() {
        List<ApplicationLogDto> logs = appLogDao.getAllApplicationLogs();
        // SimpleDateFormat keeps mutable state, so a new instance is created per call and not
        // shared.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the printer flushes the writer into out. toByteArray must run after this block,
        // or data may be missing.
        try (CSVPrinter writer = new CSVPrinter(new OutputStreamWriter(out), CSVUtils.CSV_FORMAT)) {
            for (ApplicationLogDto log : logs) {
                writer.printRecord(
                        df.format(log.getDate()),
                        String.valueOf(log.getCode()),
                        log.getLevel().toString(),
                        log.getMessage()
                );
            }
        } catch (IOException e) {
            throw new NfiException("Application log export failed: " + e.getMessage(), e);
        }

        return out.toByteArray();
    }

    /**
     * Searches for <code>ApplicationLog</code>s with specified filter.
     *
     * @param readFlag   - <code>unread</code> and <code>read</code> filter
     * @param afterDate  - upper logs date limit
     * @param beforeDate - lower logs date limit
     * @return {@link List} of {@link ApplicationLogDto}s
     */
    @Override
    public List<ApplicationLogDto> searchLogs(Boolean readFlag, Date afterDate, Date beforeDate) {
        return appLogDao.searchLogs(readFlag, afterDate, beforeDate);
    }

    /**
     * Gets all application logs which unread flag is <code>true</code>.
     *
     * @return {@link List} of unread {@link ApplicationLogDto}s
     */
    @Override
    public List<ApplicationLogDto> getUnreadApplicationLogs() {
        return appLogDao.getUnreadApplicationLogs();
    }

    /**
     * Creates and saves controller log with specified code, level and log message from its template
     * and notifies about its insert.
     *
     * @param code    - log code
     * @param level   - log level
     * @param msgCode - value message code from messages file
     * @param args    - message parameters
     */
    @Override
    public void saveCtrlLog(int code, LogLevel level, String msgCode, Object... args) {
        saveAppLog(new ControllerLogDto(code, level, getMessage(msgCode, args)));
    }

    /**
     * Creates and saves controller log with specified level and log message from its template
     * and notifies about its insert.
     */
    @Override
    public void saveCtrlLog(LogLevel level, String msgCode, Object... args) {
        saveAppLog(new ControllerLogDto(level, getMessage(msgCode, args)));
    }

    /**
     * Create and saves controller log and notifies about its insert after transaction commit.
     * Should be used only in cases where forced transaction rollback can happen,
     * for example after exception.
     */
    @Override
    public void saveCtrlLogRollbackSupport(int code, LogLevel level, String msgCode, Object... args) {
        saveAppLog(new ControllerLogDto(code, level, getMessage(msgCode, args)), true);
    }

    /**
     * Create and saves controller log and notifies about its insert after transaction commit.
     * Should be used only in cases where forced transaction rollback can happen,
     * for example after exception.
     */
    @Override
    public void saveCtrlLogRollbackSupport(LogLevel level, String msgCode, Object... args) {
        saveAppLog(new ControllerLogDto(level, getMessage(msgCode, args)), true);
    }

    @Override
    public void saveAppLog(ApplicationLogDto appLog) {
        saveAppLog(appLog, false);
    }

    /**
     * Saves {@link ApplicationLogDto} object to the db.
     *
     * @param appLog - DTO of new application log
     */
    private void saveAppLog(ApplicationLogDto appLog, boolean notifyAfterCommit) {
        setUserName(appLog);
        // Exact class match, so subclasses of PceMessageDto take the generic branch below instead
        // of going to the server log.
        if (appLog.getClass() == PceMessageDto.class) {
            nfoSvrLog.info(appLog);
            // Mark PCE logs less severe than WARNING as read
            if (appLog.getLevel().ordinal() > LogLevel.WARNING.ordinal())
                appLog.setReadFlag(true);
        } else {
            switch (appLog.getLevel()) {
                case EMERGENCY:
                case ALERT:
                case CRITICAL:
                case ERROR:
                    log.error(appLog);
                    break;

                case WARNING:
                    log.warn(appLog);
                    break;

                default:
                    log.info(appLog);
                    // Mark INFO logs as read
                    appLog.setReadFlag(true);
                    break;
            }
        }

        // A failed save is only logged. Listeners are still notified below, so they can receive a
        // log that was never stored.
        try {
            appLogDao.saveApplicationLog(appLog);
        } catch (Exception e) {
            log.warn("Application log save failed: " + e.getMessage(), e);
        }

        // Without active transaction synchronization the rollback-safe variants notify
        // immediately, just like saveAppLog.
        if (notifyAfterCommit && TransactionSynchronizationManager.isSynchronizationActive()) {
            notifyAppLogAfterCommit(appLog);
        } else {
            notifyApplicationLog(appLog);
        }
    }

    /**
     * Changes log's unread flag with another value.
     *
     * @param appLogId - log ID
     * @param readFlag - new flag's value
     */
    @Override
    public ApplicationLogDto readApplicationLog(long appLogId, boolean readFlag) {
        appLogDao.readApplicationLog(appLogId, readFlag);
        return appLogDao.getApplicationLog(appLogId);
    }

    /**
     * Changes unread flag with another value
     * of all logs which unread flag is <code>!readFlag</code>.
     *
     * @param readFlag - new flag's value
     */
    @Override
    public void readAllApplicationLogs(boolean readFlag) {
        appLogDao.readAllApplicationLogs(readFlag);
    }

    /**
     * Deletes all old <code>ApplicationLog</code>s.
     */
    @Override
    public void deleteOldAppLogs() {
        // Cutoff comes from the DAO for the configured log count. When it returns no date, the
        // cutoff is today minus maxStoreDays, which is 365 days back with the defaults.
        Date beforeDate = appLogDao.getAppLogDate(maxStoreLogs);
        if (beforeDate == null) {
            beforeDate = DateUtils.addDays(new Date(), -maxStoreDays);
        }
        log.debug("Delete application logs before " + beforeDate);

        appLogDao.deleteAppLogs(beforeDate);
    }

    /**
     * Notifies all {@link IApplicationLogListener}s about new application log.
     *
     * @param appLog - new application log
     */
    @Override
    public void notifyApplicationLog(ApplicationLogDto appLog) {
        // Each listener is isolated, so one failing listener doesn't stop the rest.
        for (IApplicationLogListener l : appLogListeners) {
            try {
                l.newApplicationLog(appLog);
            } catch (Exception e) {
                log.warn("Application log processing failed: " + e.getMessage(), e);
            }
        }
    }

    private void notifyAppLogAfterCommit(ApplicationLogDto appLog) {
        // Only one AppLogTransactionSynchronization is registered per transaction. Later logs in
        // the same transaction are added to it instead of registering another.
        AppLogTransactionSynchronization appLogSync = findValueOfType(TransactionSynchronizationManager.getSynchronizations(),
                AppLogTransactionSynchronization.class);
        if (appLogSync == null) {
            appLogSync = new AppLogTransactionSynchronization(this);
            TransactionSynchronizationManager.registerSynchronization(appLogSync);
        }
        appLogSync.addLog(appLog);
    }

    @Override
    public void onLicenseChanged(License lic) {
        saveCtrlLog(LogLevel.INFO, "lic.update.success",
                lic.getCustomer(), lic.getExpiration(), lic.getOptions());
        sendRefresh("lic.href");
    }

    @Override
    public void onLicenseNotFound() {
        saveCtrlLog(LogLevel.ALERT, "lic.no.license");
    }

    @Override
    public void onLicenseExpired() {
        saveCtrlLog(LogLevel.ALERT, "lic.expired");
    }

    /**
     * exc may be null. The alert is saved either way.
     */
    @Override
    public void onLicenseCheckoutFailed(LicenseException exc) {
        if (exc != null) {
            log.error(exc.getMessage());
        }
        saveCtrlLog(406, LogLevel.ALERT, "lic.verification.failed");
    }

    @Override
    public void onBlocksExceeded(int observationInterval, LicenseViolations violations) {
        // The literal 4 is both the threshold and a message argument, so both must change
        // together. Example: 120 max blocks and 100 licensed blocks report 20 blocks over.
        if (violations.getBlocksViolationTimes() > 4) {
            saveCtrlLog(LogLevel.ALERT, "lic.blocks.exceeded", violations.getBlocksViolationTimes(), observationInterval,
                    4, violations.getMaxBlocks() - violations.getLicensedBlocks());
        }

        if (violations.getSnmpBlocksUsage() > violations.getLicensedSnmpBlocks()) {
            // With no SNMP blocks licensed, a separate message is sent instead of an excess count.
            if (violations.getLicensedSnmpBlocks() > 0) {
                saveCtrlLog(LogLevel.ALERT, "lic.snmp.blocks.exceeded", violations.getSnmpBlocksUsage() - violations.getLicensedSnmpBlocks());
            } else { // SNMP blocks are not licensed
                saveCtrlLog(LogLevel.ALERT, "lic.snmp.pro.required");
            }
        }
    }

    /**
     * Gets message template and formats it with the given arguments.
     * Returns <code>code</code> itself if its template is not found in messages.
     *
     * @param code - message code
     * @param args - message params
     * @return formatted message
     */
    @Override
    public String getMessage(String code, Object... args) {
        // Unknown codes are returned as-is, unformatted, with args ignored.
        String msg = messages.get(code);
        if (msg == null) {
            return code;
        }

        if (args != null && args.length > 0) {
            // replace empty values for a more user friendly messages
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) {
                    // The caller's args array is changed in place: null or empty-string entries
                    // become "<empty>" for the caller too when an array is passed directly.
                    // Arguments beyond the template's specifiers are ignored, and a specifier
                    // without a matching argument makes String.format throw.
                    args[i] = EMPTY_ARG;
                } else if (arg instanceof String) {
                    if (((String) arg).isEmpty()) {
                        args[i] = EMPTY_ARG;
                    }
                }
            }
        }

        return String.format(msg, args);
    }

    @Override
    public void sendRefresh(String hrefCode) {
        URI href = getHref(hrefCode);
        refresh(Collections.singletonList(href));
    }

    @Override
    public void sendRefresh(String... hrefCodes) {
        List<URI> uris = new ArrayList<>(hrefCodes.length);
        // Codes that don't give a valid URI are dropped rather than sent.
        for (String hCode : hrefCodes) {
            URI u = getHref(hCode);
            if (u != null) {
                uris.add(u);
            }
        }
        refresh(uris);
    }

    /**
     * Constructs refresh message for client, notifies all listeners about it.
     *
     * @param hrefs - refresh endpoints
     */
    @Override
    public void sendRefreshNoWait(List<URI> hrefs) {
        Refresh r = new Refresh(hrefs);
        for (IApplicationLogListener l : appLogListeners) {
            try {
                l.refresh(r);
            } catch (Exception e) {
                log.warn("Refresh failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void sendUploadProgress(UploadState state, String msgCode, Object... args) {
        // Only START registers the completion callback. The nested calls pass FINISH, so they
        // never register again.
        if (state == UploadState.START) {
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        // Any status other than committed, including rolled back or unknown,
                        // reports failure.
                        if (status == STATUS_COMMITTED) {
                            sendUploadProgress(UploadState.FINISH, "ds.progress.success");
                        } else {
                            sendUploadProgress(UploadState.FINISH, "ds.progress.failed");
                        }
                    }
                });
            } else {
                // Without synchronization the client gets START but never a FINISH from this
                // method.
                log.debug("Transaction synchronization is not active, upload state FINISH can't be sent");
            }
        }

        String msg = getMessage(msgCode, args);
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
        for (IApplicationLogListener l : appLogListeners) {
            try {
                l.dataSetUploadProgress(state, msg);
            } catch (Exception e) {
                log.warn("Upload progress send failed: " + e.getMessage(), e);
            }
        }
    }

    private URI getHref(String hrefCode) {
        // An unknown code is used as the URI text itself. Unparsable text yields null after a
        // warning.
        String href = messages.get(hrefCode);
        if (href == null) {
            href = hrefCode;
        }

        try {
            return URI.create(href);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        return null;
    }

    private void refresh(List<URI> hrefs) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Same pattern as the log synchronization: one refresh synchronization per transaction
            // collects all hrefs. Outside a transaction the refresh goes out at once.
            RefreshTransactionSynchronization refrSync = findValueOfType(TransactionSynchronizationManager.getSynchronizations(),
                    RefreshTransactionSynchronization.class);
            if (refrSync == null) {
                refrSync = new RefreshTransactionSynchronization(this);
                TransactionSynchronizationManager.registerSynchronization(refrSync);
            }
            refrSync.addHrefs(hrefs);
        } else {
            sendRefreshNoWait(hrefs);
        }
    }

    private List<IApplicationLogListener> getAppLogListeners() {
        // Collects every IApplicationLogListener bean in the context. An empty result only warns,
        // and notifications then reach no one.
        Map<String, IApplicationLogListener> beansMap = applicationContext.getBeansOfType(IApplicationLogListener.class);
        List<IApplicationLogListener> logListeners = new ArrayList<>(beansMap.size());
        for (Map.Entry<String, IApplicationLogListener> entry : beansMap.entrySet()) {
            log.debug("Register ApplicationLog listener: " + entry.getKey());
            logListeners.add(entry.getValue());
        }

        if (logListeners.isEmpty()) {
            log.warn("Application Log listeners not found! Please implement " + IApplicationLogListener.class.getName());
        }
        return logListeners;
    }

    /**
     * Returns the first element that is an instance of type, or null for a null, empty or
     * non-matching collection.
     */
    public static <T> T findValueOfType(Collection<?> collection, Class<T> type) {
        if (CollectionUtils.isEmpty(collection)) {
            return null;
        }

        for (Object element : collection) {
            if (type.isInstance(element)) {
                return (T) element;
            }
        }
        return null;
    }

    /**
     * Sets user name from request context to application log.
     * For the "updater" user the UID from the logging thread context is used, if present.
     * Without a request context null is set.
     *
     * @param appLog - application log to update
     */
    private void setUserName(ApplicationLogDto appLog) {
        // Without a request context, such as in scheduled or background threads, no user is
        // recorded.
        if (RequestContextHolder.getRequestAttributes() == null) {
            appLog.setUserName(null);
        } else {
            // For "updater", the thread context value takes precedence when present. Otherwise the
            // login name is used.
            if ("updater".equals(user.getLoginName())) {
                String uid = (String) ThreadContext.get("edfnId");
                if (uid != null) {
                    appLog.setUserName(uid);
                    return;
                }
            }
            appLog.setUserName(user.getLoginName());
        }
    }
}
