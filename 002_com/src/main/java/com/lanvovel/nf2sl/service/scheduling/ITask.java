package com.lanvovel.nf2sl.service.scheduling;

/**
 * Task that is notified when the server starts and stops.
 *
 */
public interface ITask extends Runnable {

    /**
     * Lets a task reset per-server state when the server starts or stops.
     */
    void onServerStart();

    void onServerStop();
}
