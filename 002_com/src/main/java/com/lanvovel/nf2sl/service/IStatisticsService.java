/*
 * Exposes runtime statistics as numbers or as strings, a byte export of them, and the flow
 * engine's load-balancer exporter-to-peer map. It requires an ICossOutputService and a list of
 * custom output services to be injected.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.service.entity.LbMapSnapshot;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;

public interface IStatisticsService {

    /**
     * @param outputService the outputService to set
     */
    @Required
    public abstract void setOutputService( ICossOutputService outputService );

    @Required
    void setCustomOutputServices( List<IOutputService> customOutputServices );
    

    public List<StatisticsItem<Long>> getRuntimeStatistics();

    List<StatisticsItem<String>> getRuntimeStatisticsAsString();

    public abstract byte[] exportRuntimeStatistics();

    /**
     * The load balancer's exporter-to-peer map of the flow engine.
     */
    LbMapSnapshot getLbMap();

}
