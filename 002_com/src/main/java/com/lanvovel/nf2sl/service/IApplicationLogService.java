/*
 * Contract for the application log service. Logs are read, searched and exported in read-only
 * transactions. Control logs are written either in their own committed transaction or inside the
 * caller's transaction. The service also acts as a license listener and pushes localized messages,
 * refreshes and upload progress to clients. The message resource and the DAO are injected through
 * setters before use.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IApplicationLogDao;
import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.web.entity.UploadState;

import java.net.URI;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface IApplicationLogService extends ILicenseListener {
    @Required
    void setMessages(Resource messages);

    @Required
    void setAppLogDao(IApplicationLogDao appLogDao);

    String getNfoUUID();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ApplicationLogDto> getAllApplicationLogs();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    byte[] exportAllApplicationLogs();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ApplicationLogDto> searchLogs(Boolean unread, Date from, Date to);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ApplicationLogDto> getUnreadApplicationLogs();

    /**
     * REQUIRES_NEW suspends any caller transaction and commits the entry separately, and
     * noRollbackFor = Throwable keeps it even if the write throws, so an error entry survives a
     * failed operation.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void saveCtrlLog(int event, LogLevel logLevel, String errorMessage, Object... args);

    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void saveCtrlLog(LogLevel logLevel, String errorMessage, Object... args);

    /**
     * Uses the default REQUIRED propagation, so the entry joins the caller's transaction and
     * disappears if that transaction rolls back; choose this when the log should exist only when
     * the work commits.
     */
    @Transactional(rollbackFor = Throwable.class)
    void saveCtrlLogRollbackSupport(int event, LogLevel logLevel, String errorMessage, Object... args);

    @Transactional(rollbackFor = Throwable.class)
    void saveCtrlLogRollbackSupport(LogLevel logLevel, String errorMessage, Object... args);

    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void saveAppLog(ApplicationLogDto alog);

    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    ApplicationLogDto readApplicationLog(long id, boolean read);

    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void readAllApplicationLogs(boolean read);

    /**
     * Joins or starts an ordinary transaction, so the deletion commits or rolls back as one unit
     * with the caller's work.
     */
    @Transactional(rollbackFor = Throwable.class)
    void deleteOldAppLogs();

    void notifyApplicationLog(ApplicationLogDto appLog);

    // ILicenseListener

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void onLicenseChanged(License license);

    /**
     * The ILicenseListener callbacks are re-declared only to attach REQUIRES_NEW with no rollback,
     * so each license event is handled in a fresh transaction whatever state the notifier's
     * transaction is in.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void onLicenseNotFound();

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void onLicenseExpired();

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void onLicenseCheckoutFailed(LicenseException ex);

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
    void onBlocksExceeded(int maxUnits, LicenseViolations violations);

    // -----------------------------------------------------------------

    String getMessage(String key, Object... args);

    /**
     * The single-target and varargs overloads take target names, while sendRefreshNoWait takes
     * URIs.
     */
    void sendRefresh(String target);

    void sendRefresh(String... targets);

    void sendRefreshNoWait(List<URI> targets);

    /**
     * This method publishes a message about file upload progress to the UI. This method supports
     * localization with an optional 'message' argument that will be read from the web application message resource.
     *
     * @param state state of the upload
     * @param message message to be sent
     * @param args custom arguments
     */
    void sendUploadProgress(UploadState state, String message, Object... args);
}
