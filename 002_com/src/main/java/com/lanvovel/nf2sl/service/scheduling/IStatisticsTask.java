/*
 * Extends ITask, so besides being run it gets server start and stop callbacks; its statistics
 * service and connection context are marked @Required.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.service.IStatisticsService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Task that collects server statistics.
 */
public interface IStatisticsTask extends ITask {

    @Required
    void setStatisticsService(IStatisticsService statisticsService);

    @Required
    void setConnectionContext(IConnectionContext connectionContext);

}
