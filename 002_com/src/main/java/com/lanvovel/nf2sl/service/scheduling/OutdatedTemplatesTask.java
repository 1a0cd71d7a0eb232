/*
 * Works only while the server is marked started: each run deletes states older than the previous
 * run's time, calling deleteStatesBefore with the fixed value 40001. Start and stop both clear the
 * stored time, so the first run after either one only records a timestamp.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.IModuleStateService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Required;

/**
 * The task that checks module states and removes outdated template states
 * which weren't updated since the previous run.
 *
 */
public class OutdatedTemplatesTask implements ITask {

    private IModuleStateService stateService;

    private volatile boolean serverStarted = false;
    private volatile Date lastExecTime;

    @Required
    public void setStateService(IModuleStateService stateService) {
        this.stateService = stateService;
    }

    @Override
    public void run() {
        if (serverStarted) {
            Date timestamp = lastExecTime;
            // The new cutoff is taken before deleting, so states written during this run's
            // deletion are newer than the next run's cutoff.
            lastExecTime = new Date();
            if (timestamp != null) {
                stateService.deleteStatesBefore(40001, timestamp);
            }
        }
    }

    @Override
    public void onServerStart() {
        serverStarted = true;
        lastExecTime = null;
    }

    @Override
    public void onServerStop() {
        serverStarted = false;
        lastExecTime = null;
    }
}
