/*
 * The configuration contract for the keep-alive Runnable. The connection context, server service,
 * output service, application log service and delay are marked @Required, while the restart delay
 * and keep-alive fail number may be left at their defaults. getDelay reads back the configured
 * delay.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IServerService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Task that checks server status (and restarts it if necessary)
 * via connection to it.
 */
public interface IKeepAliveTask extends Runnable {

    @Required
    void setConnectionContext(IConnectionContext connectionContext);

    @Required
    void setServerService(IServerService serverService);

    @Required
    void setOutputService(ICossOutputService outputService);

    @Required
    void setApplicationLogService(IApplicationLogService appLogService);

    void setRestartDelayNanos(long restartDelayNanos);

    @Required
    void setDelay(long delay);

    void setKeepAliveFailNumber(int keepAliveFailNumber);

    long getDelay();

}
