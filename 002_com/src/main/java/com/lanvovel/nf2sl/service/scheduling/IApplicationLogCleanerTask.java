package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IApplicationLogService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Cleaner task that removes old application log entries from the
 * storage.
 *
 */
public interface IApplicationLogCleanerTask extends Runnable {

    @Required
    void setApplicationLogService(IApplicationLogService service);

}
