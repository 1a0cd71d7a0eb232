package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IApplicationLogService;

/**
 * Cleaner task that removes old application log entries from the
 * storage.
 *
 */
public class ApplicationLogCleanerTask implements IApplicationLogCleanerTask {

    /**
     * Set by Spring before scheduling; run() dereferences it without a null check.
     */
    private IApplicationLogService appLogService;

    @Override
    public void setApplicationLogService(IApplicationLogService service) {
        this.appLogService = service;
    }

    @Override
    public void run() {
        // All deletion rules for old entries live in the log service.
        appLogService.deleteOldAppLogs();
    }

}
